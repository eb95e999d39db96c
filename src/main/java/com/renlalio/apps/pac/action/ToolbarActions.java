/*
 * Edit for the project tree's context menus: opens the editor of the node the menu is on.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.editor.ProjectNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ToolbarActions {

    public static Action createEditAction() {
        return new AbstractAction("Edit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ProjectNode node = ProjectNode.getActionNode(e);
                if (node != null) {
                    node.openEditor(false);
                }
            }
        };
    }
}
