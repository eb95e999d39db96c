/*
 * File chooser filter for project files (.adpro) and folders.
 */
package com.renlalio.apps.util;

import java.io.File;
import javax.swing.filechooser.FileFilter;

public class ProjectFileFilter extends FileFilter {

   @Override
   public boolean accept(File f) {
      return f.isDirectory() || f.getName().toLowerCase().endsWith(".adpro");
   }

   @Override
   public String getDescription() {
      return "Project files (*.adpro)";
   }
}
