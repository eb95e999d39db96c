/*
 * A binary-coded decimal tag value: each 4 bits hold one decimal digit, so a 16-bit BCD holds 0
 * to 9999 and a 32-bit one 0 to 99999999. The PLC stores the digit pattern, e.g. 1234 as 0x1234.
 */
package com.renlalio.common.model.tag;

public class AdcBcd extends AdcNumber {

    /**
     * A bit pattern with a nibble above 9, or a number outside the BCD range.
     */
    public static class InvalidBcdException extends IllegalArgumentException {
        public InvalidBcdException(String message) {
            super(message);
        }
    }

    private final int bits;

    private int value;

    // BCD16 or BCD32 (or their arrays)
    public AdcBcd(int dataType, int value) {
        bits = AdcTagDefine.TagDataType.getEnum(dataType % 1000).getElementBytes() * 8;
        if (bits != 16 && bits != 32) {
            throw new IllegalArgumentException("Type " + dataType + " is not a BCD type");
        }
        setInt(value);
    }

    private int maxValue() {
        return bits == 16 ? 9999 : 99999999;
    }

    private void setInt(long newValue) {
        if (newValue < 0 || newValue > maxValue()) {
            throw new InvalidBcdException("Value " + newValue + " is outside the BCD range 0 to " + maxValue());
        }
        value = (int) newValue;
    }

    @Override
    public int intValue() {
        return value;
    }

    // the digit pattern: 1234 gives 0x1234
    @Override
    public int intBits() {
        int pattern = 0;
        int v = value;
        for (int shift = 0; v > 0; shift += 4, v /= 10) {
            pattern |= (v % 10) << shift;
        }
        return pattern;
    }

    @Override
    public void setBitPattern(int bitPattern) {
        long p = bitPattern & ((1L << bits) - 1);
        int decoded = 0;
        for (int shift = bits - 4; shift >= 0; shift -= 4) {
            int digit = (int) ((p >> shift) & 0xF);
            if (digit > 9) {
                throw new InvalidBcdException("Bit pattern 0x" + Long.toHexString(p).toUpperCase() + " is not BCD");
            }
            decoded = decoded * 10 + digit;
        }
        value = decoded;
    }

    /**
     * Decimal text is the number itself; hex and binary text is the digit pattern.
     */
    @Override
    public void setValue(String text) {
        long parsed = parseLong(text);
        if (radixOf(text.trim()) != 10) {
            if (parsed < 0 || parsed > (1L << bits) - 1) {
                throw new InvalidBcdException("Bit pattern " + text + " is not BCD");
            }
            setBitPattern((int) parsed);
        } else {
            setInt(parsed);
        }
    }

    @Override
    public void resetValue() {
        value = 0;
    }

    @Override
    public int dataSize() {
        return bits / 8;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdcBcd && ((AdcBcd) o).bits == bits && ((AdcBcd) o).value == value;
    }

    @Override
    public int hashCode() {
        return value * 31 + bits;
    }

    @Override
    public String toString() {
        String text = formatPattern(intBits(), bits, getDefaultFormat());
        return text != null ? text : String.valueOf(value);
    }
}
