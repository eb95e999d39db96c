/*
 * The project actions of the main window, refreshed when the project or its connection changes.
 */
package com.renlalio.apps.pac.action;

public class ProjectActions {

   private static final ProjectActions instance = new ProjectActions();

   public static ProjectActions getInstance() {
      return instance;
   }

   /**
    * Delete for the project tree's context menus: the node the menu is on deletes its item.
    */
   public static javax.swing.Action createDeleteAction() {
      return new javax.swing.AbstractAction("Delete") {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent e) {
            com.renlalio.apps.pac.editor.ProjectNode node = com.renlalio.apps.pac.editor.ProjectNode.getActionNode(e);
            if (node != null) {
               node.onDelete(e);
            }
         }
      };
   }

   // brings the enabled state of the actions up to date for the given source
   public void refresh(Object source) {
      com.renlalio.apps.ui.BaseAction.refreshAll();
   }
}
