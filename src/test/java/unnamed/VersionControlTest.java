/*
 * Sets up a git repository in a temp folder with a savable, version-controlled project saved
 * inside it, then drives commit, history, export, open and revert of a revision through the
 * program's dialogs and actions. Swing components are built and clicked on the event thread with
 * invokeAndWait. await polls for work that the dialogs finish later, such as loading a file list
 * or writing an exported file. DialogAnswers handlers answer the modal dialogs that actions raise,
 * choosing by title or content, and their seen list records dialog titles. Actions replace the
 * current project, so tests read the result through PacUtils.getProject, and the current project
 * is cleared after each test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.await;
import static unnamed.DialogAnswers.button;
import static unnamed.DialogAnswers.find;
import static unnamed.DialogAnswers.option;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/**
 * Version control through the program's own dialogs and actions, on a repository made in a temp
 * folder, under Xvfb: commit, history, export, open and revert of a revision.
 */
class VersionControlTest {

    @TempDir
    Path dir;

    private String root;
    private GitRepository repository;
    private AdcProject project;

    @BeforeEach
    void versionControlledProjectInARepository() throws Exception {
        // The project file lies inside the repository folder, so saving it puts plant.adpro in the
        // working tree that commits read.
        root = dir.resolve("repo").toString();
        repository = GitRepositories.createRepository(root);
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.setPathName(dir.resolve("repo/plant.adpro").toString());
        project.setLastFileName("plant.adpro");
        project.setSavable(true);
        project.setVersionControlled(true);
        project.setVersionControlPath(root);
    }

    @AfterEach
    void noProject() {
        AdcSystem.setProject(null);
    }

    private void saveWithTag(String tag) {
        assertTrue(project.getTagnameDictionary().addTag(new AdcTag(tag, 43)));
        // The test expects saveProject to return 0; the saved file is what the commit dialog then
        // lists.
        assertEquals(0, new ProjectFileManager().saveProject(project));
    }

    /** Commits through the commit dialog: waits for the ticked project file, types the message, presses Commit. */
    private void commitThroughDialog(String message) throws Exception {
        // The one-element array lets the event-thread lambda hand back the dialog it builds.
        CommitDialog[] dialog = new CommitDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new CommitDialog(null));
        JTable files = (JTable) find(dialog[0].getContentPane(), "CommitFilesTable");
        // The file table fills after the dialog is built, so the test polls until plant.adpro
        // shows as ticked before typing the message.
        await("the project file ticked", () -> files.getRowCount() > 0 && ticked(files).contains("plant.adpro"));
        assertEquals(List.of("plant.adpro"), ticked(files), "only the project's own files start ticked");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog[0].getContentPane(), JTextArea.class).setText(message);
            button(dialog[0], "Commit").doClick();
        });
        // After a commit, getResult is true and the dialog has been disposed.
        assertTrue(dialog[0].getResult());
        assertFalse(dialog[0].isDisplayable(), "the dialog closes after the commit");
    }

    private static List<String> ticked(JTable files) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < files.getRowCount(); row++) {
            // Column 0 holds the tick as a Boolean and column 1 the file name; any other type in
            // column 0 would make the cast throw.
            if ((Boolean) files.getValueAt(row, 0)) names.add((String) files.getValueAt(row, 1));
        }
        return names;
    }

    private static List<String> column(JTable table, int column) {
        List<String> values = new ArrayList<>();
        // String.valueOf turns a null cell into the text "null" instead of throwing.
        for (int row = 0; row < table.getRowCount(); row++) values.add(String.valueOf(table.getValueAt(row, column)));
        return values;
    }

    private static List<String> tags(AdcProject p) {
        return p.getTags().stream().map(AdcTag::getName).toList();
    }

    /** Two versions committed: with Alpha, then with Alpha and Beta. Returns the commits, newest first. */
    private List<CommitInfo> twoCommits() throws Exception {
        saveWithTag("Alpha");
        commitThroughDialog("first version");
        saveWithTag("Beta");
        commitThroughDialog("second version");
        // Newest first, so index 1 of the returned list is the first version, with only Alpha.
        return repository.queryCommits(-1, 0, null);
    }

    @Test
    void committedProjectIsListedInTheHistoryWithItsMessageAndFiles() throws Exception {
        twoCommits();

        ProjectHistoryPanel[] panel = new ProjectHistoryPanel[1];
        SwingUtilities.invokeAndWait(() -> panel[0] = new ProjectHistoryPanel());
        JTable commits = (JTable) find(panel[0], "VersionHistoryCommitTable");
        // The table can show a "Loading..." row, so two rows alone are not enough; row 1 must hold
        // real data.
        await("two commits listed", () -> commits.getRowCount() == 2 && !"Loading...".equals(commits.getValueAt(1, 0)));
        // Column 2 of the commit table holds the message.
        assertEquals(List.of("second version", "first version"), column(commits, 2));

        JTable files = (JTable) find(panel[0], "VersionHistoryFilesTable");
        // Row 1 is the older commit, which first added plant.adpro, so its file list holds that
        // single file marked ADDED.
        SwingUtilities.invokeAndWait(() -> commits.setRowSelectionInterval(1, 1));
        await("the commit's files", () -> files.getRowCount() == 1 && "plant.adpro".equals(files.getValueAt(0, 0)));
        // The status is upper-cased before comparing, so its letter case does not matter.
        assertEquals("ADDED", String.valueOf(files.getValueAt(0, 2)).toUpperCase());
        JTextArea message = find(panel[0], JTextArea.class);
        assertEquals("first version", message.getText());
    }

    @Test
    void revisionIsExportedToAFileAndOpenedAsTheCurrentProject() throws Exception {
        CommitInfo first = twoCommits().get(1);
        // The first changed file of the first commit, plant.adpro, is the entry the export action
        // writes out.
        StatusReport.StatusEntry entry = repository.getChangedFiles(first.getObjectId().getName(), false).getEntries().get(0);
        File exported = dir.resolve("exported.adpro").toFile();

        try (DialogAnswers answers = new DialogAnswers(d -> {
            JFileChooser chooser = find(d.getContentPane(), JFileChooser.class);
            // Dialogs without a file chooser are left to other handling; the chooser gets the
            // target file and is approved as if its save button were pressed.
            if (chooser == null) return false;
            chooser.setSelectedFile(exported);
            chooser.approveSelection();
            return true;
        })) {
            SwingUtilities.invokeAndWait(() -> new ExportRevisionAction(repository, first, entry).perform(null));
            byte[] expected = repository.loadObject(first.getObjectId().getName(), "plant.adpro").getBytes();
            // The export can finish after perform returns, so the test polls until the file's
            // bytes equal the blob stored in that revision, treating a read error as not yet
            // written.
            await("the revision exported", () -> {
                try {
                    return java.util.Arrays.equals(expected, Files.readAllBytes(exported.toPath()));
                } catch (java.io.IOException e) {
                    return false;
                }
            });
        }
        // The exported file opens as a project holding only Alpha, the tag of the first version.
        assertEquals(List.of("Alpha"), tags(new ProjectFileManager().openProjectFromPath(exported.getPath(), false, true)));

        // the same revision opened as the current project, from a temporary copy
        AdcSystem.setProject(project);
        // OK for the Historical Project Version notice and NO for any other dialog.
        try (DialogAnswers answers = new DialogAnswers(d -> option(d,
                "Historical Project Version".equals(d.getTitle()) ? JOptionPane.OK_OPTION : JOptionPane.NO_OPTION))) {
            SwingUtilities.invokeAndWait(() -> new OpenProjectRevisionAction(repository, first, "plant.adpro").perform(null));
            // This action opens a temporary copy, so the path, not the repository file, identifies
            // the revision: its name ends in _plant.adpro and starts with the first eight
            // characters of the commit id.
            await("the revision opened", () -> PacUtils.getProject() != null && PacUtils.getProject().getPathName().endsWith("_plant.adpro"));
        }
        AdcProject opened = PacUtils.getProject();
        assertTrue(new File(opened.getPathName()).getName().endsWith("_plant.adpro"));
        assertTrue(new File(opened.getPathName()).getName().startsWith(first.getObjectId().getName().substring(0, 8)));
        assertEquals(List.of("Alpha"), tags(opened));
    }

    @Test
    void revertRestoresTheEarlierFile() throws Exception {
        CommitInfo first = twoCommits().get(1);
        byte[] earlier = repository.loadObject(first.getObjectId().getName(), "plant.adpro").getBytes();
        // Before the revert, the saved file also holds Beta, so it differs from the first
        // revision's bytes.
        assertFalse(java.util.Arrays.equals(earlier, Files.readAllBytes(Path.of(project.getPathName()))));

        try (DialogAnswers answers = new DialogAnswers(d -> option(d,
                "Historical Project Version".equals(d.getTitle()) ? JOptionPane.OK_OPTION : JOptionPane.NO_OPTION))) {
            SwingUtilities.invokeAndWait(() -> new RevertProjectRevisionAction(repository, first, "plant.adpro").perform(null));
            // Unlike opening a revision, revert loads a new project object from the repository's
            // own plant.adpro.
            await("the reverted project opened", () -> PacUtils.getProject() != null && PacUtils.getProject() != project
                    && new File(root, "plant.adpro").getPath().equals(PacUtils.getProject().getPathName()));
        }
        assertArrayEquals(earlier, Files.readAllBytes(Path.of(root, "plant.adpro")));
        assertEquals(new File(root, "plant.adpro").getPath(), PacUtils.getProject().getPathName());
        assertEquals(List.of("Alpha"), tags(PacUtils.getProject()));
        // checkModified being true means the working file differs from the last commit, so the
        // revert is left uncommitted.
        assertTrue(repository.checkModified("plant.adpro", true), "the revert is an uncommitted change");
    }

    @Test
    void commitDialogRefusesAMissingMessageAndAnEmptySelection() throws Exception {
        saveWithTag("Alpha");
        CommitDialog[] dialog = new CommitDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new CommitDialog(null));
        JTable files = (JTable) find(dialog[0].getContentPane(), "CommitFilesTable");
        await("the project file ticked", () -> ticked(files).contains("plant.adpro"));
        try (DialogAnswers answers = new DialogAnswers(d -> option(d, JOptionPane.OK_OPTION))) {
            SwingUtilities.invokeAndWait(() -> {
                // A message of only spaces and a line break counts as missing.
                find(dialog[0].getContentPane(), JTextArea.class).setText("  \n ");
                button(dialog[0], "Commit").doClick();
            });
            SwingUtilities.invokeAndWait(() -> {
                find(dialog[0].getContentPane(), JTextArea.class).setText("a message");
                // None clears the ticks, so this Commit has a message but no file selected.
                button(dialog[0], "None").doClick();
                button(dialog[0], "Commit").doClick();
            });
            // Each refusal raised one dialog, answered OK, and seen holds their titles in order.
            assertEquals(List.of("Missing Commit Message", "No Files Selected"), answers.seen);
        }
        // Neither refused attempt made a commit.
        assertEquals(0, repository.countCommits(null));
        assertFalse(dialog[0].getResult());
        SwingUtilities.invokeAndWait(() -> {
            // Untracked ticks the untracked files, which here include the saved plant.adpro, so
            // this commit goes through.
            button(dialog[0], "Untracked").doClick();
            button(dialog[0], "Commit").doClick();
        });
        // a fresh wrapper: each one keeps its own count of commits
        assertEquals(1, GitRepositories.openRepository(root).countCommits(null));
    }

    @Test
    void revisionActionsRefuseAFileThatIsNotInTheRevision() throws Exception {
        twoCommits();
        // a third commit that deletes the project file and adds another one
        Files.writeString(Path.of(root, "notes.txt"), "notes");
        Files.delete(Path.of(root, "plant.adpro"));
        // The working tree is changed on disk first; then notes.txt is added and plant.adpro
        // removed in one commit.
        repository.commitChanges(List.of("notes.txt"), List.of("plant.adpro"), "removed");
        // The first commit returned is the newest one, the removal.
        CommitInfo removed = repository.queryCommits(1, 0, null).get(0);
        StatusReport.StatusEntry deleted = repository.getChangedFiles(removed.getObjectId().getName(), false).getEntries()
                .stream().filter(e -> e.getFileName().equals("plant.adpro")).findFirst().orElseThrow();
        assertEquals(StatusReport.FileStatus.DELETED, deleted.getFileStatus());

        List<String> messages = new ArrayList<>();
        Function<JDialog, Boolean> record = d -> {
            JOptionPane pane = find(d.getContentPane(), JOptionPane.class);
            if (pane == null) return false;
            // Only the first line of each message is kept, so text after a line break does not
            // affect the comparison.
            messages.add(String.valueOf(pane.getMessage()).split("\n")[0]);
            // Setting the pane's value answers it as if OK were chosen.
            pane.setValue(JOptionPane.OK_OPTION);
            return true;
        };
        try (DialogAnswers answers = new DialogAnswers(record)) {
            // Export, open and revert of plant.adpro at this revision, where it is deleted, are
            // each refused; revert of other.adpro, which no commit holds, gives the not-found
            // message instead.
            SwingUtilities.invokeAndWait(() -> new ExportRevisionAction(repository, removed, deleted).perform(null));
            SwingUtilities.invokeAndWait(() -> new OpenProjectRevisionAction(repository, removed, "plant.adpro").perform(null));
            SwingUtilities.invokeAndWait(() -> new RevertProjectRevisionAction(repository, removed, "plant.adpro").perform(null));
            SwingUtilities.invokeAndWait(() -> new RevertProjectRevisionAction(repository, removed, "other.adpro").perform(null));
        }
        assertEquals(List.of(
                "The selected file is deleted or missing at this revision and cannot be exported.",
                "The selected file is deleted or missing at this revision and cannot be viewed.",
                "The selected file is deleted or missing at this revision and cannot be viewed.",
                "The project file could not be found:"), messages);
        // None of the actions put plant.adpro back into the working tree.
        assertFalse(new File(root, "plant.adpro").exists(), "nothing was written back");
    }

    @Test
    void openingAProjectWhoseRepositoryIsGoneOffersToCreateIt() throws Exception {
        // The gone folder does not exist, so the saved project points at a missing repository.
        String gone = dir.resolve("gone").toString();
        project.setVersionControlPath(gone);
        assertEquals(0, new ProjectFileManager().saveProject(project));
        String path = project.getPathName();

        try (DialogAnswers answers = new DialogAnswers(d -> option(d,
                "Version Control Missing Repository".equals(d.getTitle()) ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION))) {
            // Runs on the event thread; the handler answers YES only to the missing-repository
            // question and NO to every other dialog.
            SwingUtilities.invokeAndWait(() -> new com.renlalio.apps.pac.action.OpenProjectAction(path).actionPerformed(null));
            assertTrue(answers.seen.contains("Version Control Missing Repository"));
        }
        // Opening replaced the current project with a new object that stays version controlled,
        // and a repository now exists in gone.
        assertNotSame(project, PacUtils.getProject());
        assertTrue(PacUtils.getProject().isVersionControlled());
        assertTrue(new File(gone, ".git").isDirectory(), "the repository is made where the project says");

        // declined: version control is turned off for the project
        String other = dir.resolve("other").toString();
        // The same file is saved again, now pointing at another missing folder, for the declined
        // case.
        project.setVersionControlPath(other);
        AdcSystem.setProject(project);
        assertEquals(0, new ProjectFileManager().saveProject(project));
        // Every dialog is answered NO, including the offer to create the repository.
        try (DialogAnswers answers = new DialogAnswers(d -> option(d, JOptionPane.NO_OPTION))) {
            SwingUtilities.invokeAndWait(() -> new com.renlalio.apps.pac.action.OpenProjectAction(path).actionPerformed(null));
            assertTrue(answers.seen.contains("Version Control Missing Repository"));
        }
        // Declining turns version control off and leaves the folder uncreated.
        assertFalse(PacUtils.getProject().isVersionControlled());
        assertFalse(new File(other).exists());
    }
}
