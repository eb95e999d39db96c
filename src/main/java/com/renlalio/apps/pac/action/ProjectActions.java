/*
 * The project actions of the main window, refreshed when the project or its connection changes.
 */
package com.renlalio.apps.pac.action;

public class ProjectActions {

   private static final ProjectActions instance = new ProjectActions();

   public static ProjectActions getInstance() {
      return instance;
   }

   // brings the enabled state of the actions up to date for the given source
   public void refresh(Object source) {
   }
}
