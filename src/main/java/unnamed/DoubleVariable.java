/*
 * Handles an eight-byte variable that writes its double value as the big-endian IEEE 754 bit
 * pattern.
 */
package unnamed;

import java.util.Vector;

/**
 * 双精度变量
 */
public class DoubleVariable extends BaseVariable{
    public DoubleVariable(String name, DataSpec dataSpec) {
        super(name, dataSpec);
    }

    @Override
    public long getAddress() {
        // ORs the top two bits into the stored address; e.g. 0x100 becomes 0xC0000100.
        return super.getAddress() | 0xc0000000L;
    }

    @Override
    public int getUnitSize() {
        return 8;
    }

    @Override
    public Vector<Byte> toBytes() {
        Vector<Byte> vector = new Vector<>();
        long raw = Double.doubleToLongBits((double) this.getValue());
        for (int i = 0; i < 8; ++i) {
            // Byte i comes from the most significant end, so the output is big-endian.
            vector.add((byte) (raw >> (7 - i) * 8));
        }
        return vector;
    }
}
