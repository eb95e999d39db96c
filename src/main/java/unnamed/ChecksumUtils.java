/*
 * Checksums of files: a CRC-32 over a file's bytes after a header of the given length, which
 * holds the checksum itself.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class ChecksumUtils {

    public static int computeChecksum(File file, int headerLength) throws IOException {
        CRC32 crc = new CRC32();
        try (FileInputStream in = new FileInputStream(file)) {
            in.skipNBytes(headerLength);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                crc.update(buffer, 0, n);
            }
        }
        return (int) crc.getValue();
    }
}
