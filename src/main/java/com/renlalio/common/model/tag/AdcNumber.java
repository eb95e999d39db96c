/*
 * Base of the numeric tag values (integers, BCD and floats). A number is held by the PLC as a bit
 * pattern that setBitPattern reads back; text comes in as decimal, "0x"/"16#" hex or "0b"/"2#"
 * binary, and is shown in the value's display format.
 */
package com.renlalio.common.model.tag;

public abstract class AdcNumber extends AdcDataType {

    /**
     * Takes the value from the pattern the PLC stores; a pattern the type cannot hold throws
     * IllegalArgumentException.
     */
    public abstract void setBitPattern(int bitPattern);

    /**
     * Reads the radix prefix of text: 16 for "0x" and "16#", 2 for "0b" and "2#", otherwise 10.
     */
    static int radixOf(String text) {
        String t = text.startsWith("-") ? text.substring(1) : text;
        if (t.startsWith("0x") || t.startsWith("0X") || t.startsWith("16#")) {
            return 16;
        }
        if (t.startsWith("0b") || t.startsWith("0B") || t.startsWith("2#")) {
            return 2;
        }
        return 10;
    }

    /**
     * Parses decimal, hex or binary text with an optional minus sign; "-0x10" gives -16.
     */
    static long parseLong(String text) {
        String t = text.trim().replace("_", "");
        boolean negative = t.startsWith("-");
        if (negative || t.startsWith("+")) {
            t = t.substring(1);
        }
        int radix = radixOf(t);
        if (radix != 10) {
            t = t.substring(t.indexOf('#') >= 0 ? t.indexOf('#') + 1 : 2);
        }
        if (t.isEmpty() || t.startsWith("-") || t.startsWith("+")) {
            throw new NumberFormatException("Not a number: \"" + text + "\"");
        }
        long value = Long.parseLong(t, radix);
        return negative ? -value : value;
    }

    /**
     * Shows the low bits of a pattern as hex ("0x7B"), binary ("0b1111011") or ASCII (one
     * character per non-zero byte, high byte first); any other format gives null.
     */
    static String formatPattern(long pattern, int bits, DisplayFormat format) {
        long p = bits >= 64 ? pattern : pattern & ((1L << bits) - 1);
        if (format == DisplayFormat.Hex) {
            return "0x" + Long.toHexString(p).toUpperCase();
        }
        if (format == DisplayFormat.Binary) {
            return "0b" + Long.toBinaryString(p);
        }
        if (format == DisplayFormat.ASCII) {
            StringBuilder sb = new StringBuilder();
            for (int shift = ((bits + 7) / 8 - 1) * 8; shift >= 0; shift -= 8) {
                char ch = (char) ((p >> shift) & 0xFF);
                if (ch != 0) {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
        return null;
    }
}
