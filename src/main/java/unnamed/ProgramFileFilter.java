/*
 * Accepts the program file of a project, the one ending in ".prj".
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

public class ProgramFileFilter implements FileFilter {

   @Override
   public boolean accept(File file) {
      return file.isFile() && file.getName().endsWith(".prj");
   }
}
