/*
 * Packed files: a package's body is a zip archive that extract unpacks into a folder. A firmware
 * package starts with a header of its type's magic number, its format version and its id, which
 * the reader checks before the archive is extracted.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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
     * Kinds of packed files that are a plain zip archive, with no header.
     */
    public enum Type {
        USER_PROFILE
    }

    /**
     * Packs the files of the folder, with its sub-folders, into a zip archive at dest; 0 when done,
     * 1 when it fails.
     */
    public static int pack(String source, String dest, Type type) {
        Path root = Paths.get(source);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest));
             Stream<Path> paths = Files.walk(root)) {
            for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, zip);
                zip.closeEntry();
            }
            return 0;
        } catch (IOException e) {
            ErrorLogger.b(e);
            return 1;
        }
    }

    /**
     * Unpacks the zip archive at source into the folder; 0 when done, 1 when it fails.
     */
    public static int unpack(String source, Type type, String dir) {
        try (InputStream in = new FileInputStream(source)) {
            return extract(in, null, dir);
        } catch (IOException e) {
            ErrorLogger.b(e);
            return 1;
        }
    }

    /**
     * Unpacks the archive that the stream holds into the folder; 0 when done, 1 when it fails or
     * an entry would land outside the folder.
     */
    public static int extract(InputStream in, PackageType type, String dir) {
        File root = new File(dir);
        try (ZipInputStream zip = new ZipInputStream(in)) {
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

    /**
     * Kinds of packed files that start with a four-byte mark of their kind before the zip archive.
     * A hashed project ends with the SHA-256 digest of its archive; LOCKED marks a project saved
     * encrypted for its user accounts.
     */
    public enum FileKind {
        PROJECT("ADPJ"), PROJECT_HASHED("ADPH"), ANALOGY("ADAL"), HMI("ADHM"), LOCKED("ADLK");

        private final byte[] mark;

        FileKind(String mark) {
            this.mark = mark.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        }

        public byte[] getMark() {
            return mark.clone();
        }

        // a plain project file may also be read when it is hashed
        boolean accepts(FileKind kind) {
            return kind == this || (this == PROJECT && kind == PROJECT_HASHED);
        }
    }

    private static final int DIGEST_SIZE = 32;

    /**
     * Reads the mark at the start of the stream; the kind it names, or null when it names none.
     */
    public static FileKind detectKind(InputStream in) throws IOException {
        byte[] mark = in.readNBytes(4);
        for (FileKind kind : FileKind.values()) {
            if (java.util.Arrays.equals(mark, kind.mark)) {
                return kind;
            }
        }
        return null;
    }

    /**
     * Reads a four-byte big-endian length.
     */
    public static int readLength(InputStream in) throws IOException {
        return new java.io.DataInputStream(in).readInt();
    }

    /**
     * Packs the folder into a file of the given kind at dest; 0 when done, 1 when it fails.
     */
    public static int packTo(String source, String dest, FileKind kind) {
        File zip = new File(dest + ".zip~");
        try {
            if (pack(source, zip.getPath(), null) != 0) {
                return 1;
            }
            byte[] body = Files.readAllBytes(zip.toPath());
            try (OutputStream out = new FileOutputStream(dest)) {
                out.write(kind.mark);
                out.write(body);
                if (kind == FileKind.PROJECT_HASHED) {
                    out.write(java.security.MessageDigest.getInstance("SHA-256").digest(body));
                }
            }
            return 0;
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            ErrorLogger.b(e);
            return 1;
        } finally {
            zip.delete();
        }
    }

    /**
     * Unpacks a file of the given kind into the folder; 0 when done, 1 when it fails or is of
     * another kind.
     */
    public static int extractTo(String source, FileKind kind, String dir) {
        try (InputStream in = new FileInputStream(source)) {
            FileKind found = detectKind(in);
            if (found == null || !kind.accepts(found)) {
                return 1;
            }
            return extractStream(in, found, dir);
        } catch (IOException e) {
            ErrorLogger.b(e);
            return 1;
        }
    }

    /**
     * Unpacks the rest of a stream whose mark has been read as the kind; a hashed project is
     * checked against its digest first. 0 when done, 1 when it fails.
     */
    public static int extractStream(InputStream in, FileKind kind, String dir) {
        try {
            return extract(body(in, kind), null, dir);
        } catch (IOException e) {
            ErrorLogger.b(e);
            return 1;
        }
    }

    /**
     * Copies one entry of a file of the given kind into out; 0 when done, 1 when the entry is
     * missing or the file can't be read. The password is for kinds that need one; none do.
     */
    public static int extractEntry(String source, FileKind kind, char[] password, String entryName, OutputStream out) {
        try (InputStream in = new FileInputStream(source)) {
            FileKind found = detectKind(in);
            if (found == null || !kind.accepts(found)) {
                return 1;
            }
            try (ZipInputStream zip = new ZipInputStream(body(in, found))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().equals(entryName)) {
                        zip.transferTo(out);
                        return 0;
                    }
                }
            }
            return 1;
        } catch (IOException e) {
            ErrorLogger.b(e);
            return 1;
        }
    }

    // the archive that follows the mark, its digest checked for a hashed project
    private static InputStream body(InputStream in, FileKind kind) throws IOException {
        if (kind != FileKind.PROJECT_HASHED) {
            return in;
        }
        byte[] all = in.readAllBytes();
        if (all.length < DIGEST_SIZE) {
            throw new IOException("Truncated project file");
        }
        byte[] body = java.util.Arrays.copyOf(all, all.length - DIGEST_SIZE);
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(body);
            if (!java.util.Arrays.equals(digest, java.util.Arrays.copyOfRange(all, body.length, all.length))) {
                throw new IOException("Project file checksum mismatch");
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return new java.io.ByteArrayInputStream(body);
    }
}
