/*
 * Tests a Git wrapper on real repositories made in a temporary folder: creating and detecting a
 * repository, committing chosen files and removals, reading status, history, per-commit changes
 * and old file content, and refusing locations that sit above, inside or below another repository.
 * It also checks how status entries sort and split their paths, and that the location checklist
 * accepts only a new folder or an existing repository. Each test starts from a fresh temporary
 * folder, so no repository outlives a test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitRepositoryTest {

    @TempDir
    Path dir;

    /**
     * Turns each status entry into "STATUS name" in report order, so a whole report can be
     * compared with a single list.
     */
    private List<String> rows(StatusReport report) {
        return report.getEntries().stream()
                .map(e -> e.getFileStatus() + " " + e.getFileName())
                .collect(Collectors.toList());
    }

    @Test
    void createsCommitsAndReadsHistory() throws Exception {
        String root = dir.resolve("proj").toString();
        GitRepository repo = GitRepositories.createRepository(root);
        assertTrue(GitRepositories.isRepository(root));

        Files.writeString(dir.resolve("proj/a.txt"), "one");
        Files.writeString(dir.resolve("proj/b.txt"), "two");
        // The list names a file that was never written, and the commit still succeeds with one
        // commit counted, so names with no file behind them must not make the commit fail.
        repo.commitChanges(List.of("a.txt", "b.txt", "missing.txt"), List.of(), "first");
        assertEquals(1, repo.countCommits(null));

        Files.writeString(dir.resolve("proj/a.txt"), "one, changed");
        Files.writeString(dir.resolve("proj/c.txt"), "new");
        // isModified is given an absolute path, while checkModified and the commit lists take
        // paths relative to the repository root.
        assertTrue(repo.isModified(dir.resolve("proj/a.txt").toString()));
        assertFalse(repo.checkModified("b.txt", true));
        // b.txt is unchanged and is not listed, the edited tracked file comes before the new
        // untracked one, and c.txt is not committed below, so the history only ever holds a.txt
        // and b.txt.
        assertEquals(List.of("MODIFIED a.txt", "UNTRACKED c.txt"), rows(repo.getStatus()));

        // The second list holds files to remove, so this commit deletes b.txt; the message keeps
        // its trailing newline, as the history check below shows.
        repo.commitChanges(List.of("a.txt"), List.of("b.txt"), "second\n");
        List<CommitInfo> history = repo.listCommitsForPath(null);
        assertEquals(List.of("second\n", "first"),
                history.stream().map(CommitInfo::getMessage).collect(Collectors.toList()));
        assertEquals(2, repo.countCommits(null));
        // b.txt counts two commits, the one that added it and the one that deleted it.
        assertEquals(2, repo.countCommits("b.txt"));
        // History lists newest first, so index 1 is the commit "first", and queryCommits(1, 1,
        // null) is expected to return only that commit.
        assertEquals(List.of("first"), repo.queryCommits(1, 1, null).stream()
                .map(CommitInfo::getMessage).collect(Collectors.toList()));
        // "FIR" finds "first", so the search ignores case, and the result equals the matching part
        // of the full history.
        assertEquals(history.subList(1, 2), repo.searchCommits("FIR", null, 5));

        String second = history.get(0).getObjectId().getName();
        // Changes of a commit are measured against its parent, so the first commit shows both
        // files as added.
        assertEquals(List.of("MODIFIED a.txt", "DELETED b.txt"), rows(repo.getChangedFiles(second, false)));
        String first = history.get(1).getObjectId().getName();
        assertEquals(List.of("ADDED a.txt", "ADDED b.txt"), rows(repo.getChangedFiles(first, false)));
        // The content of b.txt is still read from the first commit after the second commit deleted
        // it.
        assertEquals("two", new String(repo.loadObject(first, "b.txt").getBytes()));
    }

    @Test
    void aWrapperOnASubfolderCommitsRootRelativeFiles() throws Exception {
        GitRepositories.createRepository(dir.resolve("proj").toString());
        Files.createDirectories(dir.resolve("proj/sub"));
        Files.writeString(dir.resolve("proj/sub/a.txt"), "one");
        // The wrapper is opened on a subfolder, yet the commit takes a path relative to the
        // repository root, and the change is reported under the same root-relative name.
        GitRepository repo = GitRepositories.openRepository(dir.resolve("proj/sub").toString());
        repo.commitChanges(List.of("sub/a.txt"), List.of(), "first");
        assertEquals(List.of("ADDED sub/a.txt"),
                rows(repo.getChangedFiles(repo.listCommitsForPath(null).get(0).getObjectId().getName(), false)));
    }

    @Test
    void statusReportOrdersAndClassifies() {
        StatusReport.StatusEntry ignored = new StatusReport.StatusEntry(false, true, "z/x.log", StatusReport.FileStatus.IGNORED);
        StatusReport.StatusEntry untracked = new StatusReport.StatusEntry(false, false, "a.txt", StatusReport.FileStatus.UNTRACKED);
        StatusReport.StatusEntry modified = new StatusReport.StatusEntry(true, false, "src/b.java", StatusReport.FileStatus.MODIFIED);
        StatusReport.StatusEntry missing = new StatusReport.StatusEntry(true, false, "c", StatusReport.FileStatus.MISSING);
        List<StatusReport.StatusEntry> list = new java.util.ArrayList<>(List.of(ignored, missing, untracked, modified));
        java.util.Collections.sort(list);
        // The sorted order follows the status and flags, not the names: the modified entry comes
        // first and the ignored entry last, though "a.txt" sorts before "src/b.java" by name.
        assertEquals(List.of(modified, untracked, missing, ignored), list);
        // The directory keeps its trailing slash, and the extension keeps its dot and is empty for
        // a name with no dot.
        assertEquals("src/", modified.getDirectory());
        assertEquals("b.java", modified.getBaseName());
        assertEquals(".java", modified.getExtension());
        assertEquals("", missing.getExtension());
    }

    @Test
    void refusesLocationsNearAnotherRepository() throws Exception {
        File outer = dir.resolve("outer").toFile();
        GitRepositories.createRepository(outer.getPath());
        File above = new File(outer, "sub");
        // A folder inside a repository reports a .git above it, the repository folder reports one
        // inside, and the temporary folder holding it reports one below, and both the first and
        // last are refused as locations.
        assertTrue(GitRepositories.scanForGitDir(above).hasGitAbove());
        assertFalse(GitRepositories.isValidLocation(above));
        assertTrue(GitRepositories.scanForGitDir(outer).hasGitInside());
        assertTrue(GitRepositories.scanForGitDir(dir.toFile()).hasGitBelow());
        assertFalse(GitRepositories.isValidLocation(dir.toFile()));
        assertTrue(GitRepositories.isValidLocation(dir.resolve("other").toFile()));
        // The file system root has nothing to scan above or around it, so the scan returns null
        // instead of a result.
        assertNull(GitRepositories.scanForGitDir(new File("/")));
        // Creating a repository where a .git lies above throws, in line with isValidLocation
        // refusing that folder.
        assertThrows(IllegalArgumentException.class, () -> GitRepositories.createRepository(above.getPath()));
        assertFalse(GitRepositories.isRepository(dir.resolve("nothing").toString()));
    }

    @Test
    void checklistAcceptsNewAndExistingRepositoriesOnly() throws Exception {
        RepositoryChecklistPanel panel = new RepositoryChecklistPanel();
        // A missing folder is accepted, an existing repository is accepted, a folder with a
        // repository below it is refused, and so is an empty path.
        assertTrue(panel.checkLocation(new JTextField(dir.resolve("fresh").toString())));
        GitRepositories.createRepository(dir.resolve("fresh").toString());
        assertTrue(panel.checkLocation(new JTextField(dir.resolve("fresh").toString())));
        assertFalse(panel.checkLocation(new JTextField(dir.toString())));
        assertFalse(panel.checkLocation(new JTextField("")));
    }
}
