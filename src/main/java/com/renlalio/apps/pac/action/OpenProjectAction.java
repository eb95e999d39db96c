/*
 * Opens a project file: the one given, or one the user chooses. As every project action it first
 * offers to save the open project; the open project is then closed, so that none is current when
 * the file does not open, and the file opened through ProjectFileManager, which tells the views.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ProjectChangedEvent;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.apps.util.ProjectFileFilter;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.event.ActionEvent;

import javax.swing.JFileChooser;

import unnamed.ProjectFileManager;

@SuppressWarnings("serial")
public class OpenProjectAction extends AbstractProjectAction {

  /** The file to open; null asks the user. */
  private final String path;

  public OpenProjectAction(String path) {
    super("Open Project...", null);
    this.path = path;
  }

  @Override
  public void performAction(ActionEvent event) {
    execute(event);
  }

  @Override
  protected void handleProject(AdcProject project, ActionEvent event) {
    String fileName = path;
    if (fileName == null) {
      JFileChooser chooser = new JFileChooser(AppDefaults.getProjectDirectory());
      chooser.setFileFilter(new ProjectFileFilter());
      if (chooser.showOpenDialog(AppContext.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      fileName = chooser.getSelectedFile().getPath();
    }
    AdcProject current = PacUtils.getProject();
    if (current != null) {
      current.close();
      AdcSystem.setProject(null);
      EventBus.post(new ProjectChangedEvent(current, ProjectChangedEvent.Type.CLOSED));
    }
    new ProjectFileManager().openProject(fileName);
  }
}
