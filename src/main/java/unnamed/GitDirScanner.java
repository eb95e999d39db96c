/*
 * Visitor that, walked from the file-system root, descends only along the directories leading to a
 * target path and then through the target's whole subtree. Along the way it records whether a .git
 * directory sits beside an ancestor, directly in the target, or deeper below it. rootName holds
 * the next ancestor name to enter, and each match moves it one level closer to the target. The
 * walk ends when the target is post-visited, or at the first .git when stopOnFirstGit is set.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class GitDirScanner implements FileVisitor {

    private Path targetPath;
    private boolean stopOnFirstGit;
    private boolean targetReached;
    private boolean gitInside;
    private boolean gitAbove;
    private boolean gitBelow;
    private String rootName;
    
    /**
     * singleValue becomes stopOnFirstGit; GitRepositories passes false so all three flags get
     * filled.
     */
    GitDirScanner(Path targetPath, boolean singleValue) {
        this.targetPath = targetPath;
        this.stopOnFirstGit = singleValue;
        targetReached = false;
        rootName = rootNameOf(targetPath.getRoot());
    }
    
    /**
     * Climbs from the target until the parent equals parentPath and returns that component's name,
     * the child of parentPath on the way to the target; e.g. target /a/b/c with / gives "a", with
     * /a gives "b".
     */
    private String rootNameOf(Path parentPath) {
        Path scan = targetPath;
        while (scan.getParent() != null && scan.getParent().compareTo(parentPath) != 0) {
            scan = scan.getParent();
        }
        return scan.getFileName().toString();
    }
    
    /**
     * Order matters: the target test comes first so the target itself is never pruned, the .git
     * test comes before pruning so .git folders beside ancestors are seen, and non-matching
     * ancestor siblings are skipped last.
     */
    public FileVisitResult checkDirectory(Path dir, BasicFileAttributes attributes) {
        if (!targetReached && dir.compareTo(targetPath) == 0) {
            targetReached = true;
            return FileVisitResult.CONTINUE;
        }
        if (dir.getFileName() != null && dir.getFileName().toString().equals(".git")) {
            if (targetReached) {
                if (dir.getParent().equals(targetPath)) {
                    gitInside = true;
                    
                } else {
                    gitBelow = true;
                }
            } else {
                // A .git met before the target can only be a child of an ancestor, since every
                // other branch is pruned.
                gitAbove = true;
            }
            return stopOnFirstGit ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
        } else if (!targetReached && dir.getFileName() != null) {
            // A directory on the way to the target (its name and its place) advances rootName one
            // level and the walk enters it, while any other sibling's subtree is skipped.
            if (dir.getFileName().toString().equals(rootName) && targetPath.startsWith(dir)) {
                rootName = rootNameOf(dir);
                return FileVisitResult.CONTINUE;
            }
            return FileVisitResult.SKIP_SUBTREE;
        }
        return FileVisitResult.CONTINUE;
    }

    public FileVisitResult checkFile(Path file, BasicFileAttributes bfa) {
        return FileVisitResult.CONTINUE;
    }

    public FileVisitResult failFile(Path file, IOException ioe) {
       return FileVisitResult.CONTINUE;
    }

    /**
     * Terminating once the target is left stops the walk from visiting directories that sort after
     * it.
     */
    public FileVisitResult finishDirectory(Path dir, IOException ioe) {
        return targetReached && dir.equals(targetPath) ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
    }
    
    public boolean containsGit() {
        return hasGitInside() || hasGitAbove() || hasGitBelow();
    }
    
    public boolean hasGitInside() {
        return gitInside;
    }
    
    public boolean hasGitAbove() {
        return gitAbove;
    }
    
    public boolean hasGitBelow() {
        return gitBelow;
    }
    
    /**
     * FileVisitor is used raw, so these overrides receive Object and cast to Path before
     * delegating.
     */
    @Override
    public FileVisitResult postVisitDirectory(Object o, IOException ioe) {
        return finishDirectory((Path)o, ioe);
    }
    
    @Override
    public FileVisitResult visitFileFailed(Object o, IOException ioe) {
        return failFile((Path)o, ioe);
    }

    @Override
    public FileVisitResult visitFile(Object o, BasicFileAttributes bfa) {
        return checkFile((Path)o, bfa);
    }
    
    @Override
    public FileVisitResult preVisitDirectory(Object o, BasicFileAttributes bfa) {
        return checkDirectory((Path)o, bfa);
    }
    
}
