/*
 * A string tag value: the text and its declared number of characters, which is also its size in
 * bytes. Two characters share one Modbus register.
 */
package com.renlalio.common.model.tag;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

public class AdcString extends AdcDataType {

    private String text;

    private int numChars;

    // declared as long as the text
    public AdcString(String text) {
        this.text = text != null ? text : "";
        numChars = this.text.length();
    }

    // Modbus registers needed for a string of strLength characters, two to a register
    public static int ModbusSize(int strLength) {
        return (strLength + 1) / 2;
    }

    /**
     * The bytes the PLC stores for text in a field of size bytes: one byte per character, cut to
     * the size or padded with zero bytes.
     */
    public static byte[] toBytes(String text, int size) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), size);
    }

    @Override
    public byte[] toBytes() {
        return toBytes(text, numChars);
    }

    public int getNumChars() {
        return numChars;
    }

    /**
     * Declares the character count; text longer than the new count is cut to it.
     */
    public void setNumChars(int numChars) {
        this.numChars = Math.max(numChars, 0);
        if (text.length() > this.numChars) {
            text = text.substring(0, this.numChars);
        }
    }

    // the declared string length of a tag is its character count
    public void setStrLength(int strLength) {
        setNumChars(strLength);
    }

    // the text
    @Override
    public String getValue() {
        return text;
    }

    /**
     * Text longer than the declared count raises the count to its length.
     */
    @Override
    public void setValue(String newText) {
        text = newText != null ? newText : "";
        numChars = Math.max(numChars, text.length());
    }

    // the text read as a number
    @Override
    public int intValue() {
        long value = AdcNumber.parseLong(text);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new NumberFormatException("\"" + text + "\" does not fit an integer");
        }
        return (int) value;
    }

    @Override
    public void resetValue() {
        text = "";
    }

    @Override
    public int dataSize() {
        return numChars;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdcString && ((AdcString) o).numChars == numChars && ((AdcString) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, numChars);
    }

    @Override
    public String toString() {
        return text;
    }
}
