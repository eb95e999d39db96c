/*
 * Paste for the project tree's context menus: a copied library task goes into the library group of
 * the node the menu is on, under a name not used in that group ("Name_1", "Name_2", ...), and the
 * group is saved.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.editor.ProjectNode;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ItemEvent;
import com.renlalio.common.model.project.TaskLibrary;
import com.renlalio.common.model.project.TaskLibrary.LibraryTask;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class TaskActions {

    public static Action createPasteAction() {
        return new AbstractAction("Paste") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProjectNode node = ProjectNode.getActionNode(e);
                ProjectNode groupNode = node == null ? null : node.getGroupParent();
                if (groupNode != null && groupNode.getUserObject() instanceof TaskGroup group
                        && ClipboardActions.getContents() instanceof LibraryTask copied) {
                    paste(group, copied.clone());
                }
            }
        };
    }

    static void paste(TaskGroup group, LibraryTask task) {
        String name = task.getTaskName();
        for (int i = 1; group.getPathFromName(name) != null || hasTask(group, name); i++) {
            name = task.getTaskName() + "_" + i;
        }
        task.setTaskName(name);
        group.add(task);
        group.initPaths();
        TaskLibrary.saveGroup(group);
        EventBus.post(new ItemEvent(new Object[] { task }, ItemEvent.Kind.ADDED));
    }

    private static boolean hasTask(TaskGroup group, String name) {
        return group.getLibraryTasks().stream().anyMatch(t -> t.getTaskName().equals(name));
    }
}
