/*
 * An integer tag value of 1 to 32 bits, signed or unsigned as its data type says: bits hold 0 or
 * 1, US8 0 to 255, US16 0 to 65535, S16 -32768 to 32767, S32 and the other 32-bit words the int
 * range. Text and bit patterns that do not fit are refused.
 */
package com.renlalio.common.model.tag;

import unnamed.TagTypes;

public class AdcInteger extends AdcNumber {

    private final int bits;

    private final boolean signed;

    private long value;

    /**
     * Width and sign come from the element type of dataType: bit types have 1 bit, the others
     * their element bytes; types held internally as S16 or S32 are signed.
     */
    public AdcInteger(int dataType, int value) {
        int e = dataType % 1000;
        bits = TagTypes.isBitType(e) ? 1 : AdcTagDefine.TagDataType.getEnum(e).getElementBytes() * 8;
        if (bits < 1 || bits > 32) {
            throw new IllegalArgumentException("Type " + dataType + " is not an integer type");
        }
        int internal = TagTypes.toSystemType(e);
        signed = internal == AdcTagDefine.TagDataType.S16.getTypeNumber() || internal == AdcTagDefine.TagDataType.S32.getTypeNumber();
        setLong(value);
    }

    private long minValue() {
        return signed ? -(1L << (bits - 1)) : 0;
    }

    private long maxValue() {
        return signed ? (1L << (bits - 1)) - 1 : (1L << bits) - 1;
    }

    private void setLong(long newValue) {
        if (newValue < minValue() || newValue > maxValue()) {
            throw new IllegalArgumentException("Value " + newValue + " is outside the range " + minValue() + " to " + maxValue());
        }
        value = newValue;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public int intBits() {
        return (int) (value & ((1L << bits) - 1));
    }

    /**
     * Keeps the low bits of the pattern and sign-extends them for signed types, so 0xFFFF read
     * into a signed 16-bit value gives -1.
     */
    @Override
    public void setBitPattern(int bitPattern) {
        long p = bitPattern & ((1L << bits) - 1);
        value = signed && (p >> (bits - 1)) != 0 ? p - (1L << bits) : p;
    }

    /**
     * Decimal text must lie in the range. Hex and binary text is a bit pattern of at most the
     * type's width, so "0xFFFF" gives -1 for a signed 16-bit value.
     */
    @Override
    public void setValue(String text) {
        long parsed = parseLong(text);
        if (radixOf(text.trim()) != 10 && parsed >= 0) {
            if (parsed > (1L << bits) - 1) {
                throw new IllegalArgumentException("Bit pattern " + text + " is wider than " + bits + " bits");
            }
            setBitPattern((int) parsed);
        } else {
            setLong(parsed);
        }
    }

    @Override
    public void resetValue() {
        value = 0;
    }

    @Override
    public int dataSize() {
        return (bits + 7) / 8;
    }

    @Override
    int bitSize() {
        return bits;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdcInteger)) {
            return false;
        }
        AdcInteger other = (AdcInteger) o;
        return other.bits == bits && other.signed == signed && other.value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value) * 31 + bits;
    }

    @Override
    public String toString() {
        String text = formatPattern(value, bits, getDefaultFormat());
        return text != null ? text : String.valueOf(value);
    }
}
