/*
 * Packed files: a package's body is a zip archive that extract unpacks into a folder. A firmware
 * package starts with a header of its type's magic number, its format version and its id, which
 * the reader checks before the archive is extracted.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProfileIO {

    public enum PackageType {
        FIRMWARE_1((short) 0x4657, (short) 1);

        private final short magic;
        private final short maxFormatVersion;

        PackageType(short magic, short maxFormatVersion) {
            this.magic = magic;
            this.maxFormatVersion = maxFormatVersion;
        }

        public short getMagic() {
            return magic;
        }

        public short getMaxFormatVersion() {
            return maxFormatVersion;
        }
    }

    /**
     * Unpacks the archive that the stream holds into the folder; 0 when done, 1 when it fails or
     * an entry would land outside the folder.
     */
    public static int extract(InputStream in, PackageType type, String dir) {
        File root = new File(dir);
        try {
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    return 1;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    zip.transferTo(os);
                }
            }
            return 0;
        } catch (IOException e) {
            ErrorLogger.b(e);
            return 1;
        }
    }
}
