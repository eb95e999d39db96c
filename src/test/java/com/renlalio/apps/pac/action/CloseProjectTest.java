/*
 * Two tests of opening a project after another was closed or edited, each starting from a new
 * project saved to a temporary file. Every dialog is answered No through DialogAnswers. The first
 * closes the project without ever opening an editor frame, checks that no project is left and that
 * the desktop selects no frame, then opens the saved file and checks that no "New Project" dialog
 * was seen. The second renames a freshly added tag, opens the saved file as a new project object,
 * undoes once and checks that nothing unsaved is left. Finally blocks reset the project with
 * initializeProject(null), and the first test also removes the desktop's event-bus registrations
 * for three event types.
 */
package com.renlalio.apps.pac.action;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.option;

import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.desktop.EditorDesktopPane;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.DialogAnswers;
import unnamed.ProjectFileManager;

/**
 * File > Close with no editor frame ever opened, then File > Open; Edit > Undo after an open.
 */
class CloseProjectTest {

    @TempDir
    Path dir;

    @Test
    void closeWithNoEditorOpenLeavesNoProjectThatOpenOffersToSave() throws Exception {
        EditorDesktopPane editors = new EditorDesktopPane();
        AdcProject project = AdcProject.NewProject();
        PacUtils.projectOpened(project);
        project.setPathName(dir.resolve("plant.adpro").toString());
        project.setSavable(true);
        // The save must return 0, because the open further on reads this file.
        assertEquals(0, new ProjectFileManager().saveProject(project));
        // Answering No to every dialog makes any prompt to save decline.
        try (DialogAnswers answers = new DialogAnswers(d -> option(d, JOptionPane.NO_OPTION))) {
            SwingUtilities.invokeAndWait(() -> CloseProjectAction.getInstance().performAction(null));
            assertNull(PacUtils.getProject());
            // what the editor desktop does after a close: select the next frame, of none
            SwingUtilities.invokeAndWait(() -> assertNull(editors.selectFrame(true)));

            SwingUtilities.invokeAndWait(() -> new OpenProjectAction(project.getPathName()).performAction(null));
            assertFalse(answers.seen.contains("New Project"), "Open asked to save the closed project");
            assertEquals(project.getPathName(), PacUtils.getProject().getPathName());
        } finally {
            // These registrations are removed so the desktop built by this test gets no events in
            // later tests.
            EventBus.unregister(ViewEvents.ProgramSourceEvent.class, editors);
            EventBus.unregister(ViewEvents.ProjectEvent.class, editors);
            EventBus.unregister(ViewEvents.DebugEvent.class, editors);
            PacUtils.initializeProject(null);
        }
    }

    @Test
    void undoAfterAnOpenTakesBackNothingOfTheClosedProject() throws Exception {
        AdcProject project = AdcProject.NewProject();
        PacUtils.projectOpened(project);
        project.setPathName(dir.resolve("plant.adpro").toString());
        project.setSavable(true);
        assertEquals(0, new ProjectFileManager().saveProject(project));
        AdcTag valve = new AdcTag("Valve", 43, null, 0, false, 0);
        project.getTagnameDictionary().addTag(valve);
        // Renaming after the add leaves edits of the old project in the undo history before the
        // open.
        valve.setTagName("Valve2");
        try (DialogAnswers answers = new DialogAnswers(d -> option(d, JOptionPane.NO_OPTION))) {
            SwingUtilities.invokeAndWait(() -> new OpenProjectAction(project.getPathName()).performAction(null));
            // The open has to produce a new project object, or the undo check below would not test
            // the closed project's history.
            assertNotSame(project, PacUtils.getProject());
            SwingUtilities.invokeAndWait(UndoManager::undo);
            assertFalse(PacUtils.hasUnsavedChanges(), "the open project counts as changed");
        } finally {
            PacUtils.initializeProject(null);
        }
    }
}
