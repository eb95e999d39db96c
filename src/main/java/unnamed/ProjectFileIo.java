/*
 * File access for project files: the working folder a project gets for its temporary files, and
 * the project file opened for writing.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class ProjectFileIo {

    /**
     * A new folder name under the system's temporary folder, different on every call so that each
     * project clears only its own files; the folder is made when it is first needed.
     */
    public static File getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "pac-project-" + UUID.randomUUID());
    }

    /**
     * The application's own working folder under the system's temporary folder, made when missing;
     * user profiles are staged here on their way to and from their files.
     */
    public static File getAppDir() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "pac-app");
        dir.mkdirs();
        return dir;
    }

    /**
     * Opens the file for reading and writing, creating it when it does not exist. Returns null for
     * a null name.
     */
    public static RandomAccessFile openRandomAccessFile(String pathName) throws IOException {
        if (pathName == null) {
            return null;
        }
        return new RandomAccessFile(pathName, "rw");
    }

    /**
     * Makes a new, empty folder under the system's temporary folder.
     */
    public static File createTempDirectory() throws IOException {
        File dir = getTempDirectory();
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    /**
     * Deletes the folder with everything in it; true when it is gone.
     */
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDirectory(f);
            }
        }
        return dir.delete() || !dir.exists();
    }
}
