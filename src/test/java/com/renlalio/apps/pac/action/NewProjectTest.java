/*
 * Drives the new-project action with the CPU choice dialog answered by a DialogAnswers hook that
 * watches for dialogs by title and clicks their buttons. The default CPU preference is swapped for
 * each case and restored in finally, and the current project is set beforehand so each case starts
 * from a known state. Cases cover a CPU that makes a project, a part number that yields no CPU
 * module, and a cancel followed by a project-closed event.
 */
package com.renlalio.apps.pac.action;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import unnamed.DialogAnswers;

class NewProjectTest {

    /** Presses the button with that text in the CPU dialog once it shows. */
    private static DialogAnswers answer(String button) {
        // The handler returns true only when it clicked, so dialogs with another title, or without
        // that button, are passed over.
        return new DialogAnswers(d -> {
            AbstractButton b = "Choose CPU".equals(d.getTitle()) ? DialogAnswers.button(d, button) : null;
            if (b == null) {
                return false;
            }
            b.doClick();
            return true;
        });
    }

    @Test
    void newProjectHoldsTheChosenCpuInSlot0OfBase1() throws Exception {
        // The default CPU is global preference state, saved here and restored in finally so later
        // tests see the old value.
        String saved = AppDefaults.getDefaultCpu();
        AdcSystem.setProject(null);
        AppDefaults.setDefaultCpu("P1-540");
        // The hook closes when the try block ends, after the new-project run on the event thread
        // has returned.
        try (DialogAnswers answers = answer("Continue")) {
            SwingUtilities.invokeAndWait(() -> NewProjectAction.getInstance()
                .runNewProject(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "new")));
        } finally {
            AppDefaults.setDefaultCpu(saved);
        }
        AdcProject project = PacUtils.getCurrentProject();
        assertNotNull(project);
        assertEquals("No Name", project.getLastFileName());
        assertFalse(project.isSavable());
        AdcPlc plc = project.getPlcConfig();
        assertEquals("P1-540", plc.getCpuModule().getPartNumber());
        // The CPU module must be the very object in base 1, slot 0 of the local base group, not an
        // equal copy.
        assertSame(plc.getCpuModule(), plc.getLocalBaseGroup().getAdminModule(1, 0));
        assertEquals(200, project.getWatchdogTimer());
    }

    @Test
    void aPartThatMakesNoCpuKeepsTheOpenProjectAndLetsTheUserTryAgain() throws Exception {
        String saved = AppDefaults.getDefaultCpu();
        AdcProject open = AdcProject.NewProject();
        open.setSavable(false);
        AdcSystem.setProject(open);
        // a remote slave of the P2 family: it has a part number but no CPU module
        AppDefaults.setDefaultCpu("P2-RS");
        try (DialogAnswers answers = new DialogAnswers(d -> {
            // Clicks Continue in the CPU dialog and OK in any other dialog that has it, such as
            // the New Project message that follows the failed attempt.
            AbstractButton b = DialogAnswers.button(d, "Choose CPU".equals(d.getTitle()) ? "Continue" : "OK");
            if (b != null) {
                b.doClick();
            }
            return b != null;
        })) {
            ActionEvent ae = new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "new");
            SwingUtilities.invokeAndWait(() -> NewProjectAction.getInstance().performAction(ae));
            // The failed attempt leaves the open project current and undo still enabled.
            assertSame(open, PacUtils.getCurrentProject());
            assertTrue(UndoManager.isEnabled());
            // A second run passes through the same two dialogs, so the first failure left nothing
            // behind that blocks a retry.
            SwingUtilities.invokeAndWait(() -> NewProjectAction.getInstance().performAction(ae));
            assertEquals(List.of("Choose CPU", "New Project", "Choose CPU", "New Project"), answers.seen);
        } finally {
            AppDefaults.setDefaultCpu(saved);
        }
    }

    @Test
    void aCancelledNewProjectOpensNoCpuDialogWhenAProjectLaterCloses() throws Exception {
        AdcSystem.setProject(null);
        try (DialogAnswers answers = answer("Cancel")) {
            SwingUtilities.invokeAndWait(() -> NewProjectAction.getInstance()
                .runNewProject(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "new")));
            // The CLOSED event after the cancel must not open the CPU dialog again; only the one
            // Choose CPU title may be recorded.
            SwingUtilities.invokeAndWait(() -> EventBus.post(new ProjectChangedEvent(null, ProjectChangedEvent.Type.CLOSED)));
            // time for the answers to close a dialog that opened
            Thread.sleep(500);
            // The empty invokeAndWait drains events queued before it, so a dialog opened by the
            // close would already have been recorded.
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(List.of("Choose CPU"), answers.seen);
        }
    }
}
