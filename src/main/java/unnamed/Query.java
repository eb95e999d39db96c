/*
 * A link request of a count and a list of key/value entries.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public class Query
{
    private final int count;
    private final List<Map.Entry<Object, Object>> entries;

    public Query(int count, List<Map.Entry<Object, Object>> entries)
    {
        this.count = count;
        this.entries = entries;
    }

    public int getCount()
    {
        return count;
    }

    public List<Map.Entry<Object, Object>> getEntries()
    {
        return entries;
    }
}
