/*
 * A 32-bit floating point tag value. The PLC stores its IEEE 754 bit pattern; text must be a
 * finite number within the float range.
 */
package com.renlalio.common.model.tag;

public class AdcFloat32 extends AdcNumber {

    private float value;

    public AdcFloat32(double value) {
        this.value = toFloat(value, String.valueOf(value));
    }

    private static float toFloat(double v, String text) {
        if (Double.isNaN(v) || Math.abs(v) > Float.MAX_VALUE) {
            throw new IllegalArgumentException("Value " + text + " is outside the range of a 32-bit float");
        }
        return (float) v;
    }

    @Override
    public Float getValue() {
        return value;
    }

    // the value cut toward zero
    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public int intBits() {
        return Float.floatToIntBits(value);
    }

    @Override
    public void setBitPattern(int bitPattern) {
        value = Float.intBitsToFloat(bitPattern);
    }

    /**
     * Decimal text is the number; hex and binary text is the IEEE 754 bit pattern.
     */
    @Override
    public void setValue(String text) {
        String t = text.trim();
        if (radixOf(t) != 10) {
            long pattern = parseLong(t);
            if (pattern < 0 || pattern > 0xFFFFFFFFL) {
                throw new IllegalArgumentException("Bit pattern " + text + " is wider than 32 bits");
            }
            setBitPattern((int) pattern);
        } else {
            value = toFloat(Double.parseDouble(t), text);
        }
    }

    @Override
    public void resetValue() {
        value = 0;
    }

    @Override
    public int dataSize() {
        return 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdcFloat32 && Float.compare(((AdcFloat32) o).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        DisplayFormat format = getDefaultFormat();
        String text = format == DisplayFormat.ASCII ? null : formatPattern(intBits(), 32, format);
        return text != null ? text : String.valueOf(value);
    }
}
