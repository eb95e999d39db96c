/*
 * Builds the project tree of a new project beside a task library with one group, Lib, holding a
 * library task Mixing copied from the project's first ladder task. The test drives the nodes'
 * context menus and properties directly on a JTree that is never shown. Dialogs are answered by
 * DialogAnswers hooks, and the group's store file in the temp folder shows what was saved. Cases
 * cover making a project task or UDI from a library task, refusing a duplicate, renaming,
 * deleting, viewing its tags and adding a project task to the group. The library singleton is
 * cleared before and after each test.
 */
package com.renlalio.apps.pac.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.button;
import static unnamed.DialogAnswers.find;
import static unnamed.DialogAnswers.message;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jidesoft.grid.HierarchicalTable;
import com.renlalio.apps.pac.editor.sortview.SortViewTransferHandler;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TaskLibrary;
import com.renlalio.common.model.project.TaskLibrary.LibraryTask;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;
import com.renlalio.common.model.project.TaskLibraryTest;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.system.AdcSystem;

import unnamed.CsvFormats;
import unnamed.DialogAnswers;
import unnamed.LibraryTaskNode;
import unnamed.NodeProperties;

/**
 * The project tree of the main window with the task library's groups: a library task's context
 * menu (LibraryTaskNode) creates a project task from it, and its properties rename it in its group.
 */
class ProjectTreeLibraryTest {

    @TempDir
    Path dir;

    private AdcProject project;
    private TaskGroup group;
    private JTree tree;

    @BeforeEach
    void projectAndLibraryGroup() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        // The first task that is not a text task is used as the ladder task; get() fails if the
        // new project has none.
        AdcTask ladder = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        LibraryTask mixing = new LibraryTask(ladder);
        mixing.setTaskName("Mixing");
        group = new TaskGroup();
        group.setName("Lib");
        // The store file is not written here, so later tests can tell from its presence whether a
        // change was saved.
        group.setStore(dir.resolve("Lib.adtkl").toString());
        group.add(mixing);
        // TaskLibrary is a singleton; clearing it first keeps groups from other tests out of the
        // tree.
        TaskLibrary.getInstance().clear();
        TaskLibrary.getInstance().add(group);
        // The tree reflects the project and library as they stand now; later checks rebuild it to
        // see changes.
        tree = new JTree(new DefaultTreeModel(PacDesktop.buildProjectTree(project)));
        tree.setTransferHandler(new SortViewTransferHandler());
    }

    @AfterEach
    void noLibrary() {
        TaskLibrary.getInstance().clear();
    }

    private static List<String> children(TreeNode node) {
        return Collections.list(node.children()).stream().map(String::valueOf).toList();
    }

    private LibraryTaskNode libraryNode() {
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        // Root child 2 is Task Library, its child 0 the Lib group, and that group's child 0 the
        // Mixing node; the node is selected as a click would select it before its menu opens.
        LibraryTaskNode node = (LibraryTaskNode) root.getChildAt(2).getChildAt(0).getChildAt(0);
        tree.setSelectionPath(new TreePath(node.getPath()));
        return node;
    }

    /** The node's context menu, as the tree shows it */
    private JPopupMenu menuOf(LibraryTaskNode node) {
        JPopupMenu menu = node.createContextMenu(tree);
        // The tree becomes the popup's invoker, as it would be for a popup shown on the tree.
        menu.setInvoker(tree);
        return menu;
    }

    private static JMenuItem item(Container menu, String text) {
        // A submenu keeps its items in its popup, reached through getMenuComponents, while a plain
        // popup holds them as components; missing text fails the test.
        Component[] items = menu instanceof JMenu m ? m.getMenuComponents() : menu.getComponents();
        for (Component c : items)
            if (c instanceof JMenuItem i && text.equals(i.getText()))
                return i;
        throw new AssertionError("no item " + text);
    }

    /** Answers every message box with the button of that text, noting its message. */
    private static DialogAnswers answering(String buttonText, List<String> messages) {
        return new DialogAnswers(d -> {
            // Dialogs without a message are passed over; otherwise the button with that text is
            // clicked, or the dialog disposed if there is none, so no dialog stays open.
            String message = message(d);
            if (message == null)
                return false;
            messages.add(message);
            AbstractButton button = button(d, buttonText);
            if (button != null)
                button.doClick();
            else
                d.dispose();
            return true;
        });
    }

    @Test
    void theTreeShowsTaskFoldersUdisAndTheLibraryAndALibraryTaskBecomesAProjectTask() {
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        assertEquals(List.of("Tasks", "UDIs", "Task Library"), children(root));
        assertEquals(List.of("Run Every Scan", "Run Every Second", "Run First Scan Only", "Disable Task", "Run When Called"),
                children(root.getChildAt(0)));
        assertEquals(List.of("Lib"), children(root.getChildAt(2)));

        JPopupMenu menu = menuOf(libraryNode());
        // Create Task in is a submenu of the scan-option folders; Run Every Second, at index 1 in
        // the Tasks folder, gives scan option 1.
        item(item(menu, "Create Task in"), "Run Every Second").doClick();

        AdcTask created = project.findTask("Mixing");
        assertNotNull(created);
        assertEquals(1, created.getScanOption());
        assertNotNull(project.getPathForTaskName("Mixing"));
        TreeNode rebuilt = PacDesktop.buildProjectTree(project);
        // The tree built at setup is not checked; a rebuilt tree shows Mixing under folder 1.
        assertTrue(children(rebuilt.getChildAt(0).getChildAt(1)).contains("Mixing"));
    }

    @Test
    void aSecondTaskOfTheSameNameIsRefusedWithItsReason() {
        JPopupMenu menu = menuOf(libraryNode());
        // The first create succeeds; the task count is taken after it, so the duplicate create
        // must leave the count unchanged and show one message naming the clash.
        item(item(menu, "Create Task in"), "Run Every Scan").doClick();
        int tasks = project.getTasks().size();
        List<String> messages = new ArrayList<>();
        try (DialogAnswers answers = answering("OK", messages)) {
            item(item(menuOf(libraryNode()), "Create Task in"), "Run Every Scan").doClick();
        }
        assertEquals(tasks, project.getTasks().size());
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("already has a task named 'Mixing'"), messages.get(0));
    }

    @Test
    void propertiesRenameTheLibraryTaskInItsGroupAndABadNameChangesNothing() throws Exception {
        LibraryTaskNode node = libraryNode();
        List<String> messages = new ArrayList<>();
        try (DialogAnswers answers = answering("OK", messages)) {
            // Mix~2 is rejected with one message; the unchanged name and the missing store file
            // show nothing was applied or saved.
            node.applyProperties(tree, new NodeProperties("Mix~2", "x"));
        }
        assertEquals(1, messages.size());
        assertEquals("Mixing", group.getLibraryTasks().get(0).getTaskName());
        assertFalse(dir.resolve("Lib.adtkl").toFile().exists(), "nothing saved");

        // A valid rename updates the task, the node's text and the group's name lookup, and saves
        // the group, whose file read back carries both the name and the comment.
        node.applyProperties(tree, new NodeProperties("Blending", "blends"));
        assertEquals("Blending", group.getLibraryTasks().get(0).getTaskName());
        assertEquals("Blending", node.toString());
        assertNotNull(group.getPathFromName("Blending"));
        assertNull(group.getPathFromName("Mixing"));
        TaskGroup saved = new CsvFormats().readTaskGroup(group.getStore());
        assertEquals("Blending", saved.getLibraryTasks().get(0).getTaskName());
        assertEquals("blends", saved.getLibraryTasks().get(0).getComment());
    }

    @Test
    void deleteAsksFirstAndTakesTheTaskOutOfItsSavedGroup() throws Exception {
        List<String> messages = new ArrayList<>();
        // No keeps the task; Yes removes it from the group and rewrites the store with no tasks.
        // Each answer recorded one message, two in all.
        try (DialogAnswers answers = answering("No", messages)) {
            item(menuOf(libraryNode()), "Delete").doClick();
        }
        assertEquals(1, group.getLibraryTasks().size());
        try (DialogAnswers answers = answering("Yes", messages)) {
            item(menuOf(libraryNode()), "Delete").doClick();
        }
        assertEquals(2, messages.size());
        assertEquals(List.of(), group.getLibraryTasks());
        assertEquals(List.of(), new CsvFormats().readTaskGroup(group.getStore()).getLibraryTasks());
    }
    @Test
    void viewShowsTheLibraryTaskAndItsTagsWhoseStructuresOpenIntoTheirElements() throws Exception {
        // The library task is replaced by one built from a ladder task whose tags the assertions
        // name, Valve and M1 of type Motor with an element Speed, and the tree is rebuilt so its
        // node is Pump.
        AdcTask ladder = TaskLibraryTest.ladderTaskWithValveAndMotor(project);
        LibraryTask pump = new LibraryTask(ladder);
        pump.setTaskName("Pump");
        group.getLibraryTasks().set(0, pump);
        tree = new JTree(new DefaultTreeModel(PacDesktop.buildProjectTree(project)));

        List<String> rows = new ArrayList<>();
        List<String> elementRows = new ArrayList<>();
        List<String> titles;
        java.awt.Dimension[] librarySize = new java.awt.Dimension[1];
        try (DialogAnswers answers = new DialogAnswers(d -> {
            // The Library Task window is measured, then View Tags is clicked and the window
            // disposed later on the event thread; any other dialog is taken to be the tag table.
            if (d.getTitle().startsWith("Library Task")) {
                librarySize[0] = d.getSize();
                AbstractButton viewTags = button(d, "View Tags");
                // the tag table is modal: opened after this answer returns, so the answers go on
                javax.swing.SwingUtilities.invokeLater(() -> {
                    viewTags.doClick();
                    d.dispose();
                });
            } else {
                // Rows are read as name:type from columns 0 and 1; M1 is expanded, and the table
                // nested inside the outer one holds its elements.
                HierarchicalTable table = find(d.getContentPane(), HierarchicalTable.class);
                for (int r = 0; r < table.getRowCount(); r++)
                    rows.add(table.getValueAt(r, 0) + ":" + table.getValueAt(r, 1));
                int m1Row = rows.indexOf("M1:Motor");
                table.expandRow(m1Row);
                HierarchicalTable child = find(table, HierarchicalTable.class);
                for (int r = 0; r < child.getRowCount(); r++)
                    elementRows.add(child.getValueAt(r, 0) + ":" + child.getValueAt(r, 1));
                d.dispose();
            }
            return true;
        })) {
            item(menuOf(libraryNode()), "View").doClick();
            titles = List.copyOf(answers.seen);
        }
        assertEquals(List.of("Library Task - Pump", "Tags"), titles);
        // The library window opens at 800 by 600.
        assertEquals(new java.awt.Dimension(800, 600), librarySize[0]);
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("Valve:")), rows.toString());
        assertTrue(rows.contains("M1:Motor"), rows.toString());
        // Elements appear only in the expanded child table, never as M1. rows of the outer one,
        // and M1 has the one element Speed.
        assertFalse(rows.stream().anyMatch(r -> r.startsWith("M1.")), "elements show only under their structure");
        assertEquals(1, elementRows.size());
        assertTrue(elementRows.get(0).startsWith("Speed:"), elementRows.toString());
    }
    @Test
    void aLibraryTaskBecomesAProjectUdiWithItsProgram() {
        // UDI definitions are global; clearing them leaves only the new one in the UDIs folder.
        com.renlalio.common.model.udi.UDIDataManager.getInstance().getUDIDefs().clear();
        try (DialogAnswers answers = new DialogAnswers(d -> {
            if (message(d) == null)
                return false;
            // The name prompt is answered by typing MixUdi into its text field and pressing OK.
            find(d.getContentPane(), javax.swing.JTextField.class).setText("MixUdi");
            button(d, "OK").doClick();
            return true;
        })) {
            item(menuOf(libraryNode()), "Create UDI Definition").doClick();
        }
        com.renlalio.common.model.udi.UDIDefinition udi =
                com.renlalio.common.model.udi.UDIDataManager.getInstance().getUDIDefinition("MixUdi");
        assertNotNull(udi);
        // The UDI's program has as many rungs as the library task's program.
        assertEquals(group.getLibraryTasks().get(0).getProgram().getRungs().size(), udi.getProgram().getRungs().size());
        assertEquals(List.of("MixUdi"), children(PacDesktop.buildProjectTree(project).getChildAt(1)));
    }
    @Test
    void aProjectTaskAddedToALibraryGroupShowsAsItsLibraryTask() {
        // The Lib group node is selected and its own context menu used.
        TreeNode groupNode = ((TreeNode) tree.getModel().getRoot()).getChildAt(2).getChildAt(0);
        tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) groupNode).getPath()));
        JPopupMenu menu = ((unnamed.TaskGroupNode) groupNode).createContextMenu(tree);
        menu.setInvoker(tree);
        AdcTask ladder = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        try (DialogAnswers answers = new DialogAnswers(d -> {
            if (message(d) == null)
                return false;
            // The dialog's combo box is set to the ladder task object itself before OK.
            find(d.getContentPane(), javax.swing.JComboBox.class).setSelectedItem(ladder);
            button(d, "OK").doClick();
            return true;
        })) {
            item(menu, "Add Project Task...").doClick();
        }
        // The added task follows Mixing in the group, the store is rewritten with two tasks, and a
        // rebuilt tree shows it as a LibraryTaskNode named after it.
        assertEquals(List.of("Mixing", ladder.getTaskName()), group.getLibraryTasks().stream().map(AdcTask::getTaskName).toList());
        assertNotNull(group.getPathFromName(ladder.getTaskName()));
        assertEquals(2, new CsvFormats().readTaskGroup(group.getStore()).getLibraryTasks().size());
        TreeNode rebuilt = PacDesktop.buildProjectTree(project).getChildAt(2).getChildAt(0);
        assertInstanceOf(LibraryTaskNode.class, rebuilt.getChildAt(1));
        assertEquals(ladder.getTaskName(), rebuilt.getChildAt(1).toString());
    }
}
