/*
 * Tests the version control actions against a real repository built in a temporary folder. Setup
 * saves a new project with the tag Alpha, commits it, then saves again with Beta, so the working
 * copy differs from the only commit. Each test runs an action on the Swing event thread while a
 * DialogAnswers handler answers the dialogs it opens, then checks files, tags or the compared
 * differences. Setup registers the project through PacUtils.projectOpened and the tear-down hands
 * null to PacUtils.initializeProject, so no project carries over between tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.await;
import static unnamed.DialogAnswers.find;
import static unnamed.DialogAnswers.option;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.ProjectAnalogy;
import com.renlalio.common.model.tag.AdcTag;

/**
 * The version control actions on a project committed with the tag Alpha and then saved with Beta:
 * the commit dialog's export of the working copy, the history's compare and revert.
 */
class RevisionActionsTest {

    @TempDir
    Path dir;

    private GitRepository repository;
    private AdcProject project;
    /**
     * The only commit setup makes, holding the file as saved with Alpha alone; Beta is saved after
     * it and never committed.
     */
    private CommitInfo first;

    @BeforeEach
    void projectCommittedThenSavedWithAnotherTag() throws Exception {
        // the program's main window, which a save from the close asked on revert works from
        com.renlalio.apps.util.AppContext.setMainFrame(new JFrame());
        String root = dir.resolve("repo").toString();
        repository = GitRepositories.createRepository(root);
        project = AdcProject.NewProject();
        PacUtils.projectOpened(project);
        project.setPathName(dir.resolve("repo/plant.adpro").toString());
        project.setLastFileName("plant.adpro");
        project.setSavable(true);
        project.setVersionControlled(true);
        project.setVersionControlPath(root);
        // Tags accumulate across saves: the commit holds Alpha only, while the working copy ends
        // up with Alpha and Beta.
        saveWithTag("Alpha");
        repository.commitChanges(List.of("plant.adpro"), List.of(), "first version");
        // The repository holds just this one commit here, so index 0 is it whatever order
        // queryCommits returns.
        first = repository.queryCommits(-1, 0, null).get(0);
        saveWithTag("Beta");
    }

    @AfterEach
    void noProject() {
        PacUtils.initializeProject(null);
    }

    /**
     * Adds one tag and saves; the assertion on addTag fails the test if a tag of that name is
     * already there, and saveProject must return 0.
     */
    private void saveWithTag(String tag) {
        assertTrue(project.getTagnameDictionary().addTag(new AdcTag(tag, 43)));
        assertEquals(0, new ProjectFileManager().saveProject(project));
    }

    @Test
    void commitDialogExportsTheWorkingCopy() throws Exception {
        StatusReport.StatusEntry entry = repository.getStatus().getEntries().stream()
                .filter(e -> e.getFileName().equals("plant.adpro")).findFirst().orElseThrow();
        File exported = dir.resolve("copy.adpro").toFile();
        try (DialogAnswers answers = exportTo(exported)) {
            // as the commit dialog's file menu makes it: no revision, the working copy
            SwingUtilities.invokeAndWait(() -> new ExportRevisionAction(repository, null, entry).perform(null));
            byte[] working = Files.readAllBytes(Path.of(project.getPathName()));
            // The check goes through await rather than once after perform, and read turns a
            // missing file into null, so the condition stays false until the copy matches the
            // working bytes.
            await("the working copy exported", () -> exported.isFile() && Arrays.equals(working, read(exported)));
        }
    }

    @Test
    void aRepositoryOpenedOnASubfolderExportsAndRevertsTheTrackedFile() throws Exception {
        Files.createDirectories(dir.resolve("repo/sub"));
        project.setPathName(dir.resolve("repo/sub/plant.adpro").toString());
        saveWithTag("Gamma");
        // Opened on the subfolder, yet the commit and status names carry the sub/ prefix, so file
        // names are relative to the repository root, not to the folder given.
        GitRepository sub = GitRepositories.openRepository(dir.resolve("repo/sub").toString());
        sub.commitChanges(List.of("sub/plant.adpro"), List.of(), "in a subfolder");
        // Two commits exist now; the final assertion holds only if index 0 is the subfolder commit
        // just made.
        CommitInfo committed = sub.queryCommits(-1, 0, null).get(0);
        byte[] earlier = Files.readAllBytes(Path.of(project.getPathName()));
        saveWithTag("Delta");
        StatusReport.StatusEntry entry = sub.getStatus().getEntries().stream()
                .filter(e -> e.getFileName().equals("sub/plant.adpro")).findFirst().orElseThrow();
        File exported = dir.resolve("copy.adpro").toFile();
        try (DialogAnswers answers = exportTo(exported)) {
            SwingUtilities.invokeAndWait(() -> new ExportRevisionAction(sub, null, entry).perform(null));
            byte[] working = Files.readAllBytes(Path.of(project.getPathName()));
            await("the working copy exported", () -> exported.isFile() && Arrays.equals(working, read(exported)));
            SwingUtilities.invokeAndWait(() -> new RevertProjectRevisionAction(sub, committed, "sub/plant.adpro").perform(null));
            await("the reverted project opened", () -> PacUtils.getProject() != null && PacUtils.getProject() != project);
        }
        // The field still points at repo/sub/plant.adpro, so this reads the file the revert wrote
        // back, which must equal the Gamma save.
        assertArrayEquals(earlier, Files.readAllBytes(Path.of(project.getPathName())));
    }

    /** Answers a file chooser with the file, and a question with Yes. */
    private static DialogAnswers exportTo(File exported) {
        return new DialogAnswers(d -> {
            JFileChooser chooser = find(d.getContentPane(), JFileChooser.class);
            if (chooser != null) {
                chooser.setSelectedFile(exported);
                chooser.approveSelection();
                return true;
            }
            // Any other dialog, such as a question the export or revert asks, is answered Yes.
            return option(d, JOptionPane.YES_OPTION);
        });
    }

    /**
     * Returns null instead of throwing so a polled condition can read a file not written yet;
     * Arrays.equals of a byte array and null is false.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    void historyComparesTheCommitWithTheCurrentProject() throws Exception {
        SwingUtilities.invokeAndWait(() -> new CompareMenuItem(first, true).doClick());
        JFrame frame = (JFrame) Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof JFrame f && "Compare Projects".equals(f.getTitle()))
                .findFirst().orElseThrow();
        // The analogy is read before the frame is disposed and checked for null only afterwards,
        // so the frame is closed even when nothing was compared.
        ProjectAnalogy analogy = ((ComparisonPanel) frame.getContentPane()).analogy;
        SwingUtilities.invokeAndWait(frame::dispose);
        assertNotNull(analogy, "nothing compared");
        // Alpha is in both the commit and the current project, Beta only in the current one, so
        // Beta is the single non-identical tag difference expected.
        assertEquals(List.of("Beta"), analogy.getTagDifferences().stream()
                .filter(d -> d.getAnalogyType() != ProjectAnalogy.AnalogyType.IDENTICAL).map(ProjectAnalogy.Difference::getName).toList());
    }

    @Test
    void revertAnsweredYesOpensTheRevertedProject() throws Exception {
        byte[] earlier = repository.loadObject(first.getObjectId().getName(), "plant.adpro").getBytes();
        // Marking the first task dirty gives the project an unsaved change, so the revert has a
        // question for the Yes handler to answer.
        project.getTasks().get(0).setDirty(true);
        try (DialogAnswers answers = new DialogAnswers(d -> option(d, JOptionPane.YES_OPTION))) {
            SwingUtilities.invokeAndWait(() -> new RevertProjectRevisionAction(repository, first, "plant.adpro").perform(null));
            await("the reverted project opened", () -> PacUtils.getProject() != null && PacUtils.getProject() != project);
        }
        assertArrayEquals(earlier, Files.readAllBytes(Path.of(project.getPathName())));
        assertEquals(List.of("Alpha"), PacUtils.getProject().getTags().stream().map(AdcTag::getName).toList());
    }
}
