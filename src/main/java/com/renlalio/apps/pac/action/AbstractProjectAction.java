/*
 * An action that opens a project or starts a new one. execute first offers to save the project
 * that is open (Cancel stops it and reports false), then hands on to handleProject with no project
 * given.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.AdcProject;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import unnamed.ProjectFileManager;

@SuppressWarnings("serial")
public abstract class AbstractProjectAction extends ProjectAction {

  protected AbstractProjectAction(String name, Icon icon) {
    super(name, icon);
  }

  /**
   * Opens the given project, or starts a new one when it is null.
   */
  protected abstract void handleProject(AdcProject project, ActionEvent event);

  public boolean execute(ActionEvent event) {
    AdcProject current = PacUtils.getCurrentProject();
    if (current != null && current.isSavable()) {
      int answer = ErrorDialogs.showConfirm(AppContext.getMainFrame(),
          "Save the project " + current.getLastFileName() + " first?", "New Project",
          JOptionPane.YES_NO_CANCEL_OPTION);
      if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
        return false;
      }
      if (answer == JOptionPane.YES_OPTION && new ProjectFileManager().saveProject(current) != 0) {
        return false;
      }
    }
    handleProject(null, event);
    return true;
  }
}
