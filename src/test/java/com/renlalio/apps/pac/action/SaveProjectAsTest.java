/*
 * Exercises Save As through its action, with the file chooser and the repository-location dialog
 * answered by DialogAnswers hooks. Each test starts from a fresh unsavable project named No Name
 * in a temp folder, holding a Level tag, and clears the system project afterwards. Cases check
 * that the written file reopens with the same tasks and tags, that a refused compile writes
 * nothing, and how a version-controlled project behaves when saved inside or outside its git
 * repository.
 */
package com.renlalio.apps.pac.action;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.DialogAnswers;
import unnamed.GitRepositories;
import unnamed.ProjectFileManager;
import unnamed.RepoLocationOptions;

/**
 * Save As from the menu's action, with the file chosen in its file chooser (answered by a timer).
 */
class SaveProjectAsTest {

    @TempDir
    Path dir;

    private AdcProject project;

    @BeforeEach
    void newProject() throws Exception {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.setPathName(dir.resolve("No Name").toString());
        project.setLastFileName("No Name");
        project.setSavable(false);
        // addTag returns true on success, and the reopen test later looks for this Level tag in
        // the saved file.
        assertTrue(project.getTagnameDictionary().addTag(new AdcTag("Level", 43)));
    }

    @AfterEach
    void noProject() {
        AdcSystem.setProject(null);
    }

    /** Chooses the file in the save chooser and answers the repository dialog with the choice. */
    private DialogAnswers choose(File file, RepoLocationOptions.Choice choice) {
        // The file chooser is always approved with the given file. The repository dialog is
        // answered only when a choice is given: the radio button named after the enum constant is
        // selected and the dialog's default button clicked. Any other dialog gets false and is
        // left alone.
        return new DialogAnswers(d -> {
            JFileChooser chooser = find(d.getContentPane(), JFileChooser.class);
            if (chooser != null) {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
                return true;
            }
            if (choice != null && find(d.getContentPane(), choice.name()) instanceof JRadioButton radio) {
                radio.setSelected(true);
                ((JDialog) d).getRootPane().getDefaultButton().doClick();
                return true;
            }
            return false;
        });
    }

    private void saveAs() {
        SaveProjectAsAction.getInstance().compileProject(new ActionEvent(new JButton(), 0, "Save As"));
    }

    @Test
    void saveAsWritesAFileThatOpensAgain() throws Exception {
        // The chosen name has no extension; the checks below expect plant.adpro, so the save adds
        // it and updates the project's path and last file name to match.
        try (DialogAnswers answers = choose(dir.resolve("plant").toFile(), null)) {
            saveAs();
        }
        File saved = dir.resolve("plant.adpro").toFile();
        assertTrue(saved.isFile());
        assertEquals(saved.getPath(), project.getPathName());
        assertEquals("plant.adpro", project.getLastFileName());
        assertTrue(project.isSavable());
        assertTrue(SaveProjectAsAction.getInstance().isSaveSucceeded());

        // The saved file is read back apart from the in-memory project; task names are compared in
        // order.
        AdcProject opened = new ProjectFileManager().openProjectFromPath(saved.getPath(), false, true);
        assertNotNull(opened);
        assertEquals(project.getTasks().stream().map(AdcTask::getName).toList(),
                opened.getTasks().stream().map(AdcTask::getName).toList());
        assertTrue(opened.getTags().stream().anyMatch(t -> t.getName().equals("Level")));
    }

    @Test
    void saveAsThatItsCompileRefusesWritesNoFile() throws Exception {
        // Every text task gets content that the compile run before writing refuses.
        project.getTasks().stream().filter(t -> t instanceof TextTask).forEach(t -> ((TextTask) t).setContent("Nope := 1;", null));
        try (DialogAnswers answers = choose(dir.resolve("plant").toFile(), null);
                DialogAnswers notSaved = new DialogAnswers(d -> DialogAnswers.option(d, javax.swing.JOptionPane.OK_OPTION))) {
            saveAs();
            assertTrue(notSaved.seen.contains("Project Not Saved"), notSaved.seen.toString());
        }
        assertFalse(SaveProjectAsAction.getInstance().isSaveSucceeded());
        assertFalse(dir.resolve("plant.adpro").toFile().exists(), "a file was left");
    }

    // the project saved in a repository at dir/repo, and a file to save it to outside that repository
    private File projectInARepositoryAndAFileOutsideIt() throws Exception {
        // The repository lies at dir/repo with the project file inside it, so any file under
        // other/ lies outside the repository.
        String repo = dir.resolve("repo").toString();
        GitRepositories.createRepository(repo);
        project.setVersionControlled(true);
        project.setVersionControlPath(repo);
        project.setPathName(dir.resolve("repo/plant.adpro").toString());

        File elsewhere = dir.resolve("other/line.adpro").toFile();
        elsewhere.getParentFile().mkdirs();
        return elsewhere;
    }

    @Test
    void aRepositoryChoiceForAFileNotReplacedLeavesALaterSaveInsideTheRepositoryAlone() throws Exception {
        File elsewhere = projectInARepositoryAndAFileOutsideIt();
        // The outside file exists beforehand, so Save As asks whether to replace it.
        assertTrue(elsewhere.createNewFile());
        // version control off for the location outside, then the file there is not replaced
        try (DialogAnswers answers = choose(elsewhere, RepoLocationOptions.Choice.DISABLE_VC);
                DialogAnswers keep = new DialogAnswers(d -> DialogAnswers.option(d, JOptionPane.NO_OPTION))) {
            // Disabling version control is chosen, then the replace question is answered No; the
            // project must come out of this still version controlled.
            saveAs();
        }
        File inside = dir.resolve("repo/line.adpro").toFile();
        // No repository choice is given for the save into the repository, and the project must
        // still be version controlled after it.
        try (DialogAnswers answers = choose(inside, null)) {
            saveAs();
        }
        assertTrue(inside.isFile());
        assertTrue(project.isVersionControlled());
    }

    @Test
    void versionControlledProjectSavedOutsideItsRepositoryGetsANewOneOrLosesVersionControl() throws Exception {
        File elsewhere = projectInARepositoryAndAFileOutsideIt();
        // CREATE_REPO makes a new repository in the chosen file's folder, and that folder becomes
        // the project's version-control path.
        try (DialogAnswers answers = choose(elsewhere, RepoLocationOptions.Choice.CREATE_REPO)) {
            saveAs();
            assertTrue(answers.seen.contains("Repository Location"));
        }
        assertTrue(elsewhere.isFile());
        assertTrue(project.isVersionControlled());
        assertEquals(elsewhere.getParent(), project.getVersionControlPath());
        assertTrue(GitRepositories.isRepository(elsewhere.getParent()));

        File third = dir.resolve("third/line.adpro").toFile();
        third.getParentFile().mkdirs();
        // DISABLE_VC for a third folder writes the file but turns version control off and leaves
        // no .git folder there.
        try (DialogAnswers answers = choose(third, RepoLocationOptions.Choice.DISABLE_VC)) {
            saveAs();
        }
        assertTrue(third.isFile());
        assertFalse(project.isVersionControlled());
        assertFalse(new File(third.getParentFile(), ".git").exists());
    }
}
