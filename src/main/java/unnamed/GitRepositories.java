/*
 * Static registry that opens GitRepository wrappers by location string, creates new repositories,
 * and checks with GitDirScanner that a new location has no .git directory above, inside or below
 * it. Opened wrappers go into a plain, unsynchronised HashMap keyed by the exact string given.
 * Failures surface as RepositoryException, a checked type the openers declare. isRepository
 * turns it into false, and the dialog helpers show its message to the
 * user.
 */
package unnamed;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitRepositories {
    
    /**
     * Differently spelled paths to the same folder get separate entries, and openRepository
     * replaces an entry with a fresh wrapper on every call.
     */
    private static Map<String,GitRepository> repositoryCache = new HashMap<String,GitRepository>();
    
    /**
     * Refuses any location where a .git directory is found or where the scan cannot run, creates
     * the folder if needed, prepares a non-bare repository at root/.git, and then opens it through
     * openRepository so it is cached.
     */
    @SneakyThrows
    public static GitRepository createRepository(String root) throws RepositoryException {
        File fileLocation = new File(root);
        File gitLocation = new File(root, ".git");

        if (!isValidLocation(fileLocation)) {
            throw new IllegalArgumentException("Failed to create Git repository. Path is an invalid location for a repository: " + root);
        }
        
        try {
            if (!fileLocation.exists()) {
                fileLocation.mkdirs();
            }
            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            // findGitDir searches from the given directory upward. When nothing is found,
            // create(gitLocation) builds a repository object for root/.git, which create(false)
            // below then sets up on disk.
            builder.findGitDir(gitLocation);
            Repository repo = builder.getGitDir() != null
                ? builder.build()
                : FileRepositoryBuilder.create(gitLocation);
            
            if (repo.isBare()) {
                repo.close();
                throw new IllegalArgumentException("Failed to initialize a repository because it is an existing 'bare' repository.");
            } else {
                repo.create(false);
                repo.close();
            }
        } catch (IOException ex) {
            throw new RepositoryException("Unexpected error initializing repository: " + ex.getMessage(), ex);
        }
        
        return openRepository(root);
    }
    
    /**
     * A cache hit returns true without checking the disk. Otherwise it opens the repository,
     * caching it on success, and maps RepositoryException to false. A null or empty path also
     * gives false, because openRepository returns null for it.
     */
    public static boolean isRepository(String path) {
        if (repositoryCache.containsKey(path)) {
            return true;
        }
        try {
            GitRepository repo = openRepository(path);
            return repo != null;
        } catch (Exception ex) {
            if (ex instanceof RepositoryException) {
                return false;
            }
            // RepositoryException, the only checked one, was handled above; only unchecked ones
            // reach here.
            throw (RuntimeException) ex;
        }
    }
    
    @SneakyThrows
    public static GitRepository openRepository(String location) throws RepositoryException {
        if (location == null || location.length() == 0) {
            return null;
        }
        // A cached entry whose metadata directory has vanished is dropped and reported. A live
        // entry does not short-circuit: a new wrapper is built below and replaces it.
        if (repositoryCache.containsKey(location)) {
            if (!repositoryCache.get(location).repository.getDirectory().exists()) {
                repositoryCache.remove(location);
                throw new RepositoryException("Cached repository no longer exists", null);
            }
        }
        File locationFile = new File(location);
        try {
            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            // Searching upward means a subfolder of a working tree opens the enclosing repository,
            // while the wrapper keeps the given location as its path. With nothing found, the
            // location itself is treated as the metadata directory.
            builder.findGitDir(locationFile);
            Repository repository = builder.getGitDir() != null
                    ? builder.build()
                    : FileRepositoryBuilder.create(locationFile);
            if (repository == null || repository.isBare()) {
                if (repository != null) {
                    repository.close();
                }
                throw new RepositoryException("Unexpected error initializing repository: Repository is bare or otherwise invalid", null);
            }

            GitRepository repositoryObj = new GitRepository(location, repository);
            repositoryCache.put(location, repositoryObj);
            
            return repositoryObj;
        } catch (IOException ex) {
            throw new RepositoryException("Unexpected error initializing repository: " + ex.getMessage(), ex);
        }
    }
    
    public static class RepositoryException extends Exception {
        
        public RepositoryException(String msg, Throwable t) {
            super(msg, t);
        }
    }
    
    /**
     * Valid only when the scan ran and found no .git anywhere in relation to the location; a
     * file-system root makes the scanner null and the location invalid.
     */
    public static boolean isValidLocation(File location) {
        GitDirScanner scanner = scanForGitDir(location);
        return scanner != null && !scanner.containsGit();
    }
    
    /**
     * Walks from the file-system root, and the scanner prunes so that only the chain of ancestors
     * and then the target's subtree are visited. An IOException is printed and the partly filled
     * scanner is still returned.
     */
    public static GitDirScanner scanForGitDir(File location) {
        Path locationPath = location.getAbsoluteFile().toPath();
        Path root = locationPath.getRoot();
        if (locationPath.getFileName() == null) {
            ErrorLogger.logWarning("Cannot check root directory");
            return null;
        }
        GitDirScanner walkHandler = new GitDirScanner(locationPath, false);
        try {
            Files.walkFileTree(root, walkHandler);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return walkHandler;
    }
    
    public static void showInvalidPathDialog(Window parent) {
        String msg = "Version Control has been turned off for this project for the following reason:\n"
            + "    - Invalid repository path.\n"
            + "Please choose a new repository path from 'Manage Project Repository' if you want to re-enable Version Control.";
        JOptionPane.showMessageDialog(parent,
            msg,
            "Version Control Disabled",
            JOptionPane.ERROR_MESSAGE
        );
    }
    
    /**
     * The exception message is placed into the reason line with a period appended.
     */
    public static void showErrorDialog(Window parent, RepositoryException ex) {
        String msg = "Version Control has been turned off for this project for the following reason:\n"
            + "    - " + ex.getMessage() + ".\n"
            + "Please choose a new repository path from 'Manage Project Repository' if you want to re-enable Version Control.";
        JOptionPane.showMessageDialog(parent,
            msg,
            "Version Control Disabled",
            JOptionPane.ERROR_MESSAGE
        );
    }
    
}
