/*
 * Wraps one JGit repository for a working tree and answers history, status and file-change
 * queries, and also stages, removes and commits files. queryCommits runs a log, pages it by skip
 * and max, and keeps the last result in a one-entry cache keyed by max, skip and path.
 * countCommits keeps a separate map of counts per path. Both caches are guarded by the same lock
 * and are cleared by commitChanges, so only commits made through this object invalidate them.
 * File-system paths get forward slashes and are made relative to the folder that holds the
 * metadata directory before they reach JGit.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;

public class GitRepository implements Serializable {
    
    /**
     * Location given when the wrapper was opened; it can differ from getRepositoryRoot when a
     * subfolder was opened.
     */
    final String path;
    final Repository repository;
    final Git git;
    /**
     * Guards cachedCommits, its three key fields and commitCounts; the git calls themselves run
     * outside it.
     */
    private final Object lock = new Object();
    private List<CommitInfo> cachedCommits;
    /**
     * Start values for the cache key; a cache hit also needs cachedCommits to be non-null, which
     * it is not until the first query finishes.
     */
    private int cachedMaxCount = -2;
    private int cachedSkip = -1;
    private String cachedPath;
    /**
     * Keyed by the normalised relative path, with "" standing for the whole repository.
     */
    private final Map<String, Integer> commitCounts = new HashMap<String,Integer>();
    
    GitRepository(String path, Repository repository) {
        this.path = path;
        this.repository = repository;
        this.git = new Git(repository);
    }
    
    public String getPath() {
        return path;
    }
    
    public String getRepositoryRoot() {
        // Parent of the metadata directory with backslashes turned into slashes, e.g.
        // C:\work\proj\.git gives C:/work/proj.
        return repository.getDirectory().getParent().replaceAll("\\\\", "/");
    }
    
    /**
     * Strips the root plus one separator, e.g. C:\work\proj\src\A.java gives src/A.java; returns
     * null when the path does not start with the root string.
     */
    public String toRelativePath(String path) {
        String contextRoot = getRepositoryRoot();
        if (path.replaceAll("\\\\", "/").startsWith(contextRoot)) {
            return path.replaceAll("\\\\", "/").substring(contextRoot.length() + 1);
        } else {
            return null;
        }
    }
    
    public List<CommitInfo> listCommitsForPath(String filePath) {
        return queryCommits(-1, 0, filePath);
    }
    
    public List<CommitInfo> listRecentCommits(int max, String relative) {
        return queryCommits(max, 0, relative);
    }
    
    /**
     * Returns the commits at positions skip to skip+max-1, newest first; a negative max means no
     * limit. Cache lookup and cache store are separate locked blocks, so two threads can both run
     * the log and the later store wins. Callers always get a copy, so changing the returned list
     * never touches the cache.
     */
    public List<CommitInfo> queryCommits(int max, int skip, String relative) {
        
        synchronized (lock) {
            if (cachedCommits != null 
                && this.cachedMaxCount == max 
                && this.cachedSkip == skip 
                && Objects.equals(this.cachedPath, relative)
            ) {
                return new ArrayList(cachedCommits);
            }
        }
        
        List<CommitInfo> commits = new ArrayList();
        String filePath = relative != null ? relative.replaceAll("\\\\", "/") : null;
        try {
            LogCommand log = git.log();
            if (filePath != null) {
                log.addPath(filePath);
            }
            if (max >= 0) {
                // The log must yield skip+max commits so that max remain after the first skip are
                // dropped; e.g. max 20, skip 40 asks for 60.
                log.setMaxCount(max + skip);
            }
            Iterable<RevCommit> history = log.call();
            int idx = 0;
            for (RevCommit commit : history) {
                if (idx >= skip) {
                    commits.add(new CommitInfo(commit));
                }
                idx++;
                // Stops as soon as max commits have been collected, without walking the rest of
                // the limited log.
                if (max >= 0 && commits.size() >= max) {
                    break;
                }
            }
        } catch (NoHeadException ex) { 
            // leave empty
        } catch (GitAPIException ex) {
            // After a logged failure the list collected so far, possibly empty, is still cached
            // under these keys.
            ErrorLogger.logException(ex);
        }

        synchronized (lock) {
            this.cachedCommits = new ArrayList(commits);
            this.cachedMaxCount = max;
            this.cachedSkip = skip;
            this.cachedPath = relative;
        }
        
        return commits;
    }
    
    /**
     * Case-insensitive substring match against each full message, scanning at most the 50000
     * newest commits and stopping once max matches are found; results are never cached. Because
     * the size check follows the add, a max of zero or less still returns the first match.
     */
    public List<CommitInfo> searchCommits(String query, String relative, int max) {
        
        List<CommitInfo> commits = new ArrayList();
        String filePath = relative != null ? relative.replaceAll("\\\\", "/") : null;
        
        try {
            LogCommand log = git.log();
            if (filePath != null) {
                log.addPath(filePath);
            }
            log.setMaxCount(50000);
            Iterable<RevCommit> history = log.call();
            query = query.toLowerCase();
            for (RevCommit commit : history) {
                String fullMessage = commit.getFullMessage().toLowerCase();
                if (fullMessage.contains(query)) {
                    commits.add(new CommitInfo(commit));
                    if (commits.size() >= max) {
                        break;
                    }
                }
            }
        } catch (NoHeadException ex) { // leaves empty
        } catch (GitAPIException ex) {
            ErrorLogger.logException(ex);
        }
        
        return commits;
    }
    
    /**
     * Walks the whole log for the path and counts every commit. A NoHeadException count of 0 is
     * cached, but a count from a failed log is returned without being stored.
     */
    public int countCommits(String relative) {
        String filePath = relative != null ? relative.replaceAll("\\\\", "/") : null;
        String lookup = filePath != null ? filePath : "";
        int count = 0;
        boolean success = true;
        synchronized(lock) {
            if (commitCounts.containsKey(lookup)) {
                return commitCounts.get(lookup);
            }
        }
        try {
            LogCommand log = git.log();
            if (filePath != null) {
                log.addPath(filePath);
            }
            Iterable<RevCommit> history = log.call();
            for (RevCommit commit : history) {
                count++;
            }
        } catch (NoHeadException ex) { 
            // leave empty
        } catch (GitAPIException ex) {
            ErrorLogger.logException(ex);
            success = false;
        }
        
        if (success) {
            synchronized(lock) {
                commitCounts.put(lookup, count);
            }
        }
        
        return count;
    }
        
    /**
     * Diffs the HEAD tree against the working tree and adds JGit's status so StatusReport can tell
     * untracked from added files and spot conflicts; returns null on any listed failure, including
     * running out of memory.
     */
    public StatusReport getStatus() {
        try {
            List<DiffEntry> diff = GitUtil.diff(git,
                    GitUtil.headTree(repository),
                    new FileTreeIterator(repository)
            );
            Status status = git.status().call();
            return new StatusReport(diff, status);
        } catch (NoWorkTreeException | GitAPIException | IOException ex) {
            ErrorLogger.logException(ex);
        } catch (OutOfMemoryError ex) {
            ErrorLogger.logException(new RuntimeException("Out of memory loading repository status", ex));
        }
        return null;
    }
    
    /**
     * SneakyThrows lets the checked GitAPIException from call() reach callers undeclared.
     */
    @SneakyThrows
    public void stageFile(String filePath) {
        // Files missing from disk are skipped silently; filePath is resolved under the work tree.
        if (new File(repository.getWorkTree(), filePath).exists()) {
            git.add().addFilepattern(filePath).call();
        }
    }
    
    @SneakyThrows
    public void removeFile(String filePath) {
        git.rm().addFilepattern(filePath).call();
    }
    
    @SneakyThrows
    public void commitChanges(List<String> stage, List<String> remove, String commitMessage) {
        for (String filePath : stage) {
            stageFile(filePath);
        }
        for (String filePath : remove) {
            removeFile(filePath);
        }
        git.commit().setMessage(commitMessage).call();
        synchronized (lock) {
            this.cachedCommits = null;
            this.cachedMaxCount = -2;
            this.commitCounts.clear();
        }
    }
    
    /**
     * Lists what one commit changed by diffing its parent's tree against its own, using an empty
     * tree when there is no parent. The working-tree status is fetched only on request, because
     * StatusReport uses it to reclassify entries.
     */
    public StatusReport getChangedFiles(String oldObjectId, boolean getGitStatus) {
        ObjectId id = GitUtil.parentCommitId(repository, oldObjectId);
        try {
            AbstractTreeIterator oldTreeIter = id != null ?
                    GitUtil.commitTree(repository, id.getName()) :
                    new EmptyTreeIterator();
            AbstractTreeIterator newTreeIter = GitUtil.commitTree(repository, oldObjectId);
            List<DiffEntry> diff = GitUtil.diff(git, oldTreeIter, newTreeIter);
            Status status = getGitStatus ? git.status().call() : null;
            return new StatusReport(diff, status);
        } catch (NoWorkTreeException | GitAPIException | IOException ex) {
            ErrorLogger.logException(ex);
        } catch (OutOfMemoryError ex) {
            ErrorLogger.logException(new RuntimeException("Out of memory loading files changed for commit " + oldObjectId, ex));
        }
        return null;
    }

    public ObjectLoader loadObject(String objectId, String relative) {
        return GitUtil.loadFile(repository, objectId, relative);
    }
    
    public boolean isModified(String path) {
        return checkModified(path, false);
    }
    
    /**
     * Compares the index entry with the working file. A file absent from the index counts as
     * modified if it exists on disk. An indexed file missing from disk is modified. Otherwise a
     * size difference or a modification-second difference counts as modified; e.g. index time 100
     * s and a file time of 100999 ms give 100 == 100, so the file is unchanged. Same-size edits
     * within the same second are not detected.
     */
    public boolean checkModified(String path, boolean isRelative) {
        String relative = isRelative ? path : toRelativePath(path);
        if (relative == null) {
            return false;
        }
        try {
            relative = relative.replaceAll("\\\\", "/");
            File file = new File(repository.getWorkTree(), relative);
            DirCacheEntry entry = repository.readDirCache().getEntry(relative);
            if (entry == null) {
                return file.exists();
            }
            if (!file.exists()) {
                return true;
            }
            if (entry.getLength() != (int)file.length()) {
                return true;
            }

            return entry.getLastModifiedInstant().getEpochSecond() != (file.lastModified() / 1000);
        } catch (IOException ex) {
            ErrorLogger.logException(ex);
            return false;
        }
    }
    
}
