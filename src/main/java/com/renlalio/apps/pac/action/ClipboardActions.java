/*
 * Copy for the project tree's context menus: the item of the node the menu is on (a library task)
 * is kept, as a copy, for Paste (TaskActions).
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.editor.ProjectNode;
import com.renlalio.common.model.project.TaskLibrary.LibraryTask;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ClipboardActions {

    private static Object contents;

    /** What was copied last; null when nothing was. */
    public static Object getContents() {
        return contents;
    }

    public static Action createCopyAction() {
        return new AbstractAction("Copy") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProjectNode node = ProjectNode.getActionNode(e);
                if (node != null && node.getUserObject() instanceof LibraryTask task) {
                    contents = task.clone();
                }
            }
        };
    }
}
