/*
 * An IPv4 or IPv6 address read from its text form; no host names are looked up, so text that is
 * not an address literal leaves getInetAddress null.
 */
package com.renlalio.data;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddress {

    private final String text;
    private InetAddress address;

    public IpAddress(String text) {
        this.text = text;
        try {
            byte[] v4 = IpAddressParser.parse(text);
            if (v4 != null) {
                address = InetAddress.getByAddress(v4);
            } else if (text.indexOf(':') >= 0) {
                // a literal with a colon is parsed as IPv6, never resolved
                address = InetAddress.getByName(text);
            }
        } catch (UnknownHostException ex) {
            address = null;
        }
    }

    public InetAddress getInetAddress() {
        return address;
    }

    public boolean isIPv6() {
        return address != null && address.getAddress().length == 16;
    }

    /**
     * The address's first bits, with the bits after them cleared; e.g. 2001:db8::1 with 32 gives
     * the bytes of 2001:db8::.
     */
    public byte[] getPrefixBytes(int bits) {
        byte[] bytes = address.getAddress();
        byte[] prefix = new byte[bytes.length];
        for (int i = 0; i < bytes.length && bits > 0; i++, bits -= 8) {
            prefix[i] = (byte) (bytes[i] & (0xff << (8 - Math.min(bits, 8))));
        }
        return prefix;
    }

    @Override
    public String toString() {
        return text;
    }
}
