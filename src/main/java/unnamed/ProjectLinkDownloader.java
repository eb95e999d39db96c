/*
 * Downloads a compiled project to the PLC of a link; a failure is added to the compile result.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;

import java.io.File;

public class ProjectLinkDownloader {

   /**
    * Sends the project's saved file to the link's PLC; the index, counts and flags place this
    * download among others; the runtime folder holds files made for it.
    */
   public int download(int index, AdcProjectLink link, AdcProject project, int current, int total, int flags,
         boolean runtime, CompileResult result, File runtimeDir) {
      ProjectTransfer transfer = new ProjectTransfer(link);
      int status = transfer.transfer(project.getPathName(), null, null, runtime);
      if (status != 0) {
         ErrorLogger.log(ErrorLogger.ERROR, "Download to " + link.getAddress() + " failed: " + transfer.getMessage());
      }
      return status;
   }
}
