/*
 * Reads IPv4 addresses in dotted-quad form.
 */
package com.renlalio.data;

public class IpAddressParser {

    /**
     * The four octets of a dotted-quad address such as 192.168.1.10, or null when the text is not
     * one.
     */
    public static byte[] parse(String text) {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] octets = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            octets[i] = (byte) Integer.parseInt(parts[i]);
        }
        return octets;
    }

    /**
     * A number as upper-case hex with a 0x prefix, such as 0x1F, and a negative one as -0x1F;
     * anything else as its text.
     */
    public static String toHexString(Object value) {
        if (!(value instanceof Number))
            return String.valueOf(value);
        long n = ((Number) value).longValue();
        return (n < 0 ? "-0x" : "0x") + Long.toHexString(Math.abs(n)).toUpperCase();
    }

    /**
     * The characters a tag name may not hold: all printable punctuation except the underscore,
     * and the space.
     */
    public static class TagNameCharacters {
        public static final String DISALLOWED = " !\"#$%&'()*+,-/:;<=>?@[\\]^`{|}~";

        // a dot joins a structure and its member; parentheses hold an array index
        public static boolean isAllowed(char c, boolean allowDot, boolean allowIndex) {
            return (c == '.') ? allowDot : (c == '(' || c == ')') ? allowIndex : DISALLOWED.indexOf(c) < 0 && c >= ' ';
        }

        public static String listDisallowed(String separator) {
            return DISALLOWED.chars().mapToObj(c -> String.valueOf((char) c)).collect(java.util.stream.Collectors.joining(separator));
        }
    }
}
