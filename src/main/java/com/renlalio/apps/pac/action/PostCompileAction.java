/*
 * Runs after a project compiled without errors: tells the views that the whole project is
 * validated (a ValidationEvent with no source).
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.event.ValidationEvent;
import com.renlalio.common.model.project.AdcProject;

public class PostCompileAction {

  private static final PostCompileAction instance = new PostCompileAction();

  public static PostCompileAction getInstance() {
    return instance;
  }

  public void projectCompiled(AdcProject project) {
    EventBus.post(new ValidationEvent(null, ValidationEvent.State.VALIDATED));
  }
}
