/*
 * The answer to a Query: a count and the values the PLC gave, one for each entry of the query in
 * its order. mapValues pairs each given entry value with the answer at the same position.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryResult extends Response
{
    private final int count;
    private final List<?> values;

    public QueryResult(int status, int count, List<?> values)
    {
        super(status);
        this.count = count;
        this.values = values;
    }

    public int getCount()
    {
        return count;
    }

    public Map<Object, Object> mapValues(List<Object> keys)
    {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++)
            map.put(keys.get(i), i < values.size() ? values.get(i) : null);
        return map;
    }
}
