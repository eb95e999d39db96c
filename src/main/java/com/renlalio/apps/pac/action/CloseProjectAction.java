/*
 * Closes the open project: offers first to save changes that are not saved (Cancel keeps the
 * project open), then closes its file, so that no project is the current one, and tells the views
 * it is closed.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.ActionEnabler;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class CloseProjectAction extends ProjectAction {

  private static CloseProjectAction instance = null;

  public static synchronized CloseProjectAction getInstance() {
    if (instance == null) {
      instance = new CloseProjectAction();
    }
    return instance;
  }

  private CloseProjectAction() {
    super("Close Project");
    initializeAction();
    ActionEnabler.enableBetween(ProjectChangedEvent.Type.OPENED, ProjectChangedEvent.Type.CLOSED, this);
  }

  @Override
  public void performAction(ActionEvent event) {
    AdcProject project = PacUtils.getProject();
    if (project == null) {
      return;
    }
    if (PacUtils.hasUnsavedChanges()) {
      int answer = ErrorDialogs.showConfirm(AppContext.getMainFrame(),
          "Save the changes to " + project.getLastFileName() + " first?", "Close Project",
          JOptionPane.YES_NO_CANCEL_OPTION);
      if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
        return;
      }
      if (answer == JOptionPane.YES_OPTION) {
        // The save works from a component (e.g. the menu item); otherwise from the main window.
        Object source = event != null && event.getSource() instanceof Component ? event.getSource()
            : AppContext.getMainFrame();
        SaveProjectAction.getInstance().perform(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "Save Project"), false);
        if (!SaveProjectAction.getInstance().isSaveSucceeded()) {
          return;
        }
      }
    }
    project.close();
    AdcSystem.setProject(null);
    EventBus.post(new ProjectChangedEvent(project, ProjectChangedEvent.Type.CLOSED));
  }
}
