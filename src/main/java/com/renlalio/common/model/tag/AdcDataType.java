/*
 * Base of every tag value. A value knows its size in bytes, its shape (scalars have rank 0, arrays
 * one dimension per rank with dimension 0 the column count and dimension 1 the row count), the
 * display format it is shown in, the wiring label of the point it was made for and whether it is
 * open to remote access. Subclasses convert to and from text and the PLC's bit patterns and
 * decide which numbers fit.
 */
package com.renlalio.common.model.tag;

import java.util.function.BiConsumer;

public abstract class AdcDataType implements Cloneable {

    /**
     * How a value is shown as text: Decimal numbers, Hex and Binary bit patterns ("0x" and "0b"
     * prefixes), or ASCII characters.
     */
    public enum DisplayFormat {
        Decimal, Hex, Binary, ASCII
    }

    private DisplayFormat defaultFormat = null;

    private boolean remoteAccess = false;

    private String wiringLabel = null;

    public DisplayFormat getDefaultFormat() {
        return defaultFormat;
    }

    public void setDefaultFormat(DisplayFormat defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    public String getWiringLabel() {
        return wiringLabel;
    }

    public void setWiringLabel(String wiringLabel) {
        this.wiringLabel = wiringLabel;
    }

    public boolean isRemoteAccess() {
        return remoteAccess;
    }

    public void setRemoteAccess(boolean remoteAccess) {
        this.remoteAccess = remoteAccess;
    }

    // a scalar has no dimensions
    public int getRank() {
        return 0;
    }

    public int[] getDimensions() {
        return new int[0];
    }

    /**
     * A dimension beyond the rank reads as 1, so a scalar is 1 by 1 and a one-dimensional array has
     * one row.
     */
    public int getDimension(int dim) {
        return 1;
    }

    public void setDimension(int dim, int size) {
        throw new IllegalArgumentException("A value of rank " + getRank() + " has no dimension " + dim);
    }

    /**
     * For a scalar the count is always 1; arrays count the elements up to and including the given
     * index, or all of them when no index is given.
     */
    public int getElementCount(int... indexes) {
        return 1;
    }

    /**
     * Calls the visitor with each part of this value and its index; a scalar is visited once with
     * an empty index.
     */
    public void apply(BiConsumer<AdcDataType, int[]> visitor) {
        visitor.accept(this, new int[0]);
    }

    /**
     * The value as a number; text that is not a number throws NumberFormatException.
     */
    public abstract int intValue();

    /**
     * The value as a Java object, for constants that the compiler folds; a number by default.
     */
    public Object getValue() {
        return intValue();
    }

    /**
     * The 32-bit pattern the PLC stores for this value. For plain integers it is the value itself.
     */
    public int intBits() {
        return intValue();
    }

    /**
     * The bytes the PLC stores for this value: its bit pattern over its size, most significant
     * byte first, so a 16-bit 0x1234 gives 0x12, 0x34.
     */
    public byte[] toBytes() {
        int size = dataSize();
        int bits = intBits();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; ++i) {
            bytes[i] = (byte) (bits >> (size - 1 - i) * 8);
        }
        return bytes;
    }

    /**
     * Parses text into this value; text that does not parse or does not fit the type throws
     * IllegalArgumentException.
     */
    public abstract void setValue(String text);

    // back to the type's default: zero or empty
    public abstract void resetValue();

    // size in bytes
    public abstract int dataSize();

    // size in bits; types narrower than a byte override it
    int bitSize() {
        return dataSize() * 8;
    }

    public int getNumBits() {
        return bitSize();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
