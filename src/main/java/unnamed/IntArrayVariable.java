/*
 * Serializes an int[] value as four big-endian bytes per element, in array order; subclasses
 * supply the unit size.
 */
package unnamed;

import java.util.Vector;

/**
 * int数组变量
 */
public abstract class IntArrayVariable extends BaseVariable{
    public IntArrayVariable(String name, DataSpec dataSpec) {
        super(name, dataSpec);
    }

    @Override
    public Vector<Byte> toBytes() {
        Vector<Byte> vector = new Vector<>();
        // The value must be an int[], or the cast throws.
        int[] data = (int[]) this.getValue();
        for (int i = 0; i < data.length; ++i) {
            for (int j = 0; j < 4; ++j) {
                vector.add((byte) (data[i] >> (3 - j) * 8));
            }
        }
        return vector;
    }
}
