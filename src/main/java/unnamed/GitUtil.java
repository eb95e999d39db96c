/*
 * JGit helpers for GitRepository: tree iterators for HEAD and for a commit, a commit's first
 * parent, diffs between two trees and loading a file's blob at a commit.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;

public class GitUtil {

    public static List<DiffEntry> diff(Git git, AbstractTreeIterator oldTree, AbstractTreeIterator newTree)
            throws GitAPIException {
        return git.diff().setOldTree(oldTree).setNewTree(newTree).call();
    }

    /**
     * The tree of HEAD, or an empty tree before the first commit.
     */
    public static AbstractTreeIterator headTree(Repository repository) throws IOException {
        ObjectId head = repository.resolve(Constants.HEAD);
        return head == null ? new EmptyTreeIterator() : commitTree(repository, head.getName());
    }

    public static AbstractTreeIterator commitTree(Repository repository, String commitId) throws IOException {
        try (RevWalk walk = new RevWalk(repository); ObjectReader reader = repository.newObjectReader()) {
            RevCommit commit = walk.parseCommit(ObjectId.fromString(commitId));
            CanonicalTreeParser parser = new CanonicalTreeParser();
            parser.reset(reader, commit.getTree().getId());
            return parser;
        }
    }

    /**
     * The first parent of the commit, or null for a root commit or an unreadable id.
     */
    public static ObjectId parentCommitId(Repository repository, String commitId) {
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(ObjectId.fromString(commitId));
            return commit.getParentCount() > 0 ? commit.getParent(0).getId() : null;
        } catch (IOException | IllegalArgumentException ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }

    /**
     * The blob of the file at the given commit, or null when the commit does not hold it.
     */
    public static ObjectLoader loadFile(Repository repository, String commitId, String relative) {
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(ObjectId.fromString(commitId));
            try (TreeWalk tree = TreeWalk.forPath(repository, relative.replaceAll("\\\\", "/"), commit.getTree())) {
                return tree == null ? null : repository.open(tree.getObjectId(0));
            }
        } catch (IOException | IllegalArgumentException ex) {
            ErrorLogger.logException(ex);
            return null;
        }
    }
}
