/*
 * Lists the known UDI file formats, each pairing the version bytes appended to a file with a
 * supplier that builds its decryption key. fromVersion matches trailing bytes by content.
 * getLatest takes the last declared constant, so a newer format must be declared after the older
 * ones.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * File format definitions for UDI program files.
 */
public enum FileFormat {

    ONE(new byte[] { 10, 13, 12, 00, 9, 2, 0, 2, 3 },
            () -> new String(KeyCodec.decode(KeyCodec.unpack(new int[] { 0x00000000, 0x00000000,
                            0x00000000, 0x00000000, 0x00000000, 0x00000000,
                            0x00000000, 0x00000000, 0x00000000 }, 34), 4),
            StandardCharsets.UTF_8)),
    ;

    private byte[] version;
    /**
     * The key is rebuilt by the supplier on every getKey call rather than stored.
     */
    private Supplier<String> keygen;

    private FileFormat(byte[] version, Supplier<String> keygen) {
        this.version = version;
        this.keygen = keygen;
    }

    public byte[] getVersion() {
        // Returns the stored array itself, so changing it changes this constant's version.
        return version;
    }

    public String getKey() {
        return keygen.get();
    }

    /**
     * Returns the appropriate file format for the given version bytes or
     * returns {@code null} if no such version is known.
     */
    public static FileFormat fromVersion(byte[] version) {
        for (FileFormat f : values()) {
            // Arrays.equals compares contents; a null or different-length array matches nothing,
            // giving null.
            if (Arrays.equals(f.version, version)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the latest file format.
     */
    public static FileFormat getLatest() {
        FileFormat[] formats = values();
        // Declaration order decides which format is the latest.
        return formats[formats.length - 1];
    }
}
