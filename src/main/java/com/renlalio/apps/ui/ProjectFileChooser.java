/*
 * The file chooser for project files. When the open project is under version control, a
 * RepositoryChecklistPanel beside the files tells whether the folder shown can hold a repository,
 * as a project saved outside its repository may get a new one there. The folder of the file last
 * chosen is kept for the repository dialog that may follow.
 */
package com.renlalio.apps.ui;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.project.AdcProject;

import java.io.File;
import java.net.URL;

import javax.swing.JTextField;

import unnamed.RepositoryChecklistPanel;

@SuppressWarnings("serial")
public class ProjectFileChooser extends IconFileChooser {

   private static File chosenFolder;

   /** The folder of the file last chosen in a project file chooser, null before any. */
   public static File getChosenFolder() {
      return chosenFolder;
   }

   public ProjectFileChooser(String dir, URL icon) {
      super(dir, icon, true);
      AdcProject project = PacUtils.getProject();
      if (project != null && project.isVersionControlled()) {
         RepositoryChecklistPanel checklist = new RepositoryChecklistPanel();
         JTextField location = new JTextField();
         setAccessory(checklist);
         Runnable check = () -> {
            File folder = getCurrentDirectory();
            location.setText(folder == null ? "" : folder.getPath());
            checklist.checkLocation(location);
         };
         addPropertyChangeListener(DIRECTORY_CHANGED_PROPERTY, e -> check.run());
         check.run();
      }
   }

   @Override
   public void approveSelection() {
      File file = getSelectedFile();
      chosenFolder = file == null ? null : file.getAbsoluteFile().getParentFile();
      super.approveSelection();
   }
}
