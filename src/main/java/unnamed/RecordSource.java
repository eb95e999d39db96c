/*
 * A source of records read one after another from a file, closed once reading is done.
 */
package unnamed;

import java.io.Closeable;

public interface RecordSource extends Closeable
{
}
