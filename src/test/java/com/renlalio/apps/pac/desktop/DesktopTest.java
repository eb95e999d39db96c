/*
 * Checks the main window. Opening it with a saved project file builds the project tree and posts
 * DesktopShown exactly once. File > Exit with an unsaved change asks to close the project and
 * keeps everything on Cancel. Each case disposes the desktop singleton at the end.
 */
package com.renlalio.apps.pac.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.system.AdcSystem;

import unnamed.DialogAnswers;
import unnamed.ProjectFileManager;

/**
 * The main window, under Xvfb: opened with a project file, as the start does.
 */
class DesktopTest {

    @TempDir
    Path dir;

    /**
     * Lists a node's children by the string of their user objects; any child that is not a
     * DefaultMutableTreeNode fails the cast.
     */
    private static List<String> children(TreeNode node) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            names.add(String.valueOf(((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject()));
        }
        return names;
    }

    @Test
    void desktopOpensWithAProjectFileAndTellsTheSplash() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.setPathName(dir.resolve("plant.adpro").toString());
        assertEquals(0, new ProjectFileManager().saveProject(project));

        // The listener is registered before open so it counts every DesktopShown event posted by
        // it.
        List<Object> shown = new ArrayList<>();
        java.util.function.Consumer<ViewEvents.DesktopShown> onShown = shown::add;
        EventBus.addListener(ViewEvents.DesktopShown.class, onShown);
        PacDesktop desktop = PacDesktop.getInstance();
        SwingUtilities.invokeAndWait(() -> desktop.open(project.getPathName()));

        assertTrue(desktop.isShowing());
        assertEquals(1, shown.size());
        assertNotNull(desktop.getProject());
        TreeNode root = (TreeNode) desktop.getProjectTree().getModel().getRoot();
        assertEquals(List.of("Tasks", "UDIs", "Task Library"), children(root));
        List<String> taskNames = project.getTasks().stream().map(AdcTask::getName).toList();
        assertFalse(taskNames.isEmpty());
        // the tasks stand in the folders of their scan options
        List<String> inFolders = new ArrayList<>();
        // Root child 0 is Tasks and its children are the scan-option folders; task names gathered
        // from all of them must equal the project's as a set, so order and folder placement are
        // not compared.
        for (int i = 0; i < root.getChildAt(0).getChildCount(); i++) {
            inFolders.addAll(children(root.getChildAt(0).getChildAt(i)));
        }
        assertEquals(new java.util.HashSet<>(taskNames), new java.util.HashSet<>(inFolders));
        SwingUtilities.invokeAndWait(desktop::dispose);
    }

    @Test
    void exitWithAnUnsavedChangeAsksAndCancelKeepsTheProgramAndProject() throws Exception {
        AdcProject project = AdcProject.NewProject();
        PacUtils.projectOpened(project);
        // The dirty first task gives Exit a change to ask about.
        project.getTasks().get(0).setDirty(true);
        PacDesktop desktop = PacDesktop.getInstance();
        // Every option dialog is answered Cancel, the Close Project question included.
        try (DialogAnswers answers = new DialogAnswers(d -> DialogAnswers.option(d, JOptionPane.CANCEL_OPTION))) {
            SwingUtilities.invokeAndWait(() -> DialogAnswers.button(desktop.getJMenuBar().getMenu(0).getPopupMenu(), "Exit").doClick());
            assertTrue(answers.seen.contains("Close Project"), answers.seen.toString());
            assertSame(project, PacUtils.getProject());
            assertTrue(desktop.isDisplayable());
            // a save leaves no change to ask about, the task's mark included
            PacUtils.markProjectSaved();
            assertFalse(PacUtils.hasUnsavedChanges());
        } finally {
            // The project is cleared and the window disposed even on failure, so later tests start
            // without them.
            PacUtils.initializeProject(null);
            SwingUtilities.invokeAndWait(desktop::dispose);
        }
    }
}
