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
}
