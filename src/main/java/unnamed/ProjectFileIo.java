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

    // the application's working folder, made on first use and again when it has been deleted
    private static File appDir;

    /**
     * The application's own working folder under the system's temporary folder, made when missing,
     * each time with a fresh name and open only to its owner; user profiles are staged here on
     * their way to and from their files.
     */
    public static synchronized File getAppDir() {
        if (appDir == null || !appDir.isDirectory()) {
            try {
                appDir = java.nio.file.Files.createTempDirectory("pac-app").toFile();
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            madeDirectories.add(appDir);
        }
        return appDir;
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

    // the temporary folders this process made, deleted at shutdown
    private static final java.util.List<File> madeDirectories = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Deletes the temporary folders this process made; runs when the program ends.
     */
    public static void shutdown() {
        madeDirectories.forEach(ProjectFileIo::deleteDirectory);
        madeDirectories.clear();
    }

    /**
     * Makes a new, empty folder under the system's temporary folder.
     */
    public static File createTempDirectory() throws IOException {
        File dir = getTempDirectory();
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        madeDirectories.add(dir);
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

    /**
     * A new, empty folder under the temp directory.
     */
    public static File tempDir() {
        try {
            return createTempDirectory();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Deletes the file or folder with all it holds; 0 when nothing is left, 1 otherwise.
     */
    public static int deleteTree(String path) {
        File f = new File(path);
        if (f.isDirectory()) {
            deleteDirectory(f);
        } else {
            f.delete();
        }
        return f.exists() ? 1 : 0;
    }

    /**
     * Deletes a file or an empty folder.
     */
    public static void deleteFile(File file) {
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Copies a file, replacing the destination; 0 when done, 1 when it fails.
     */
    public static int copyFile(String src, String dest) {
        try {
            java.nio.file.Files.copy(new File(src).toPath(), new File(dest).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            ErrorLogger.logException(e);
            return 1;
        }
    }

    /**
     * Moves a file into the folder, or the files of a folder into it.
     */
    public static void moveFile(File src, File destDir) {
        destDir.mkdirs();
        File[] files = src.isDirectory() ? src.listFiles(File::isFile) : new File[] {src};
        for (File f : files) {
            try {
                java.nio.file.Files.move(f.toPath(), new File(destDir, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Opens the file for writing, emptied; null when it can't be opened.
     */
    public static RandomAccessFile openForWrite(String path) {
        try {
            RandomAccessFile f = new RandomAccessFile(path, "rw");
            f.setLength(0);
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the file into the open file; 0 when done, 1 when it fails.
     */
    public static int copyTo(String src, RandomAccessFile dest) {
        try {
            dest.write(java.nio.file.Files.readAllBytes(new File(src).toPath()));
            return 0;
        } catch (IOException e) {
            ErrorLogger.logException(e);
            return 1;
        }
    }

    public static void closeFile(RandomAccessFile file) {
        try {
            file.close();
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * The folder that copies of files are made in for viewing and opening, e.g. a file as it was
     * in a revision: the application's own working folder.
     */
    public static File getWorkingDirectory() {
        return getAppDir();
    }
}
