/*
 * Posted on the EventBus when a project is opened or otherwise changed as a whole.
 */
package com.renlalio.apps.pac.view.events;

import com.renlalio.common.model.project.AdcProject;

public class ProjectChangedEvent {

   public enum ChangeType {
      OPENED
   }

   private final AdcProject project;
   private final ChangeType type;

   public ProjectChangedEvent(AdcProject project, ChangeType type) {
      this.project = project;
      this.type = type;
   }

   public AdcProject getProject() {
      return project;
   }

   public ChangeType getType() {
      return type;
   }
}
