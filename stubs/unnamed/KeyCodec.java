/*
 * Stand-in for the key decoder that FileFormat hands its packed key table to. The project keeps
 * that decoder (and the key) out of this build, so both calls refuse, and no UDI file key can be
 * made from them.
 */
package unnamed;

public class KeyCodec {

    public static byte[] unpack(int[] packed, int length) {
        throw new UnsupportedOperationException("The UDI file key decoder is not part of this build");
    }

    public static byte[] decode(byte[] data, int rounds) {
        throw new UnsupportedOperationException("The UDI file key decoder is not part of this build");
    }
}
