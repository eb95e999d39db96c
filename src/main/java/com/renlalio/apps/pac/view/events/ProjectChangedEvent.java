/*
 * Posted on the EventBus when a project is opened, closed, renamed or saved as a whole: the
 * ViewEvents.ProjectEvent that views listen to, with the project first.
 */
package com.renlalio.apps.pac.view.events;

import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.common.model.project.AdcProject;

public class ProjectChangedEvent extends ViewEvents.ProjectChangedEvent {

   public ProjectChangedEvent(AdcProject project, Type type) {
      super(type, project);
   }

   public AdcProject getProject() {
      return getData();
   }

   @Override
   public Type getType() {
      return (Type) super.getType();
   }
}
