/*
 * Downloads a compiled project to the PLC of a link: the project service writes its download files
 * into the runtime folder and sends them, with the project's user accounts; a failure is added to
 * the compile result.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectLinkDownloader {

   private final String dest;

   public ProjectLinkDownloader() {
      this(null);
   }

   /** For a download under the name the project takes on the PLC. */
   public ProjectLinkDownloader(String dest) {
      this.dest = dest;
   }

   /**
    * Sends the compiled project to the link's PLC; the index, counts and flags place this
    * download among others; the runtime folder takes the files made for it. A runtime download
    * leaves the CPU running.
    */
   public int download(int index, AdcProjectLink link, AdcProject project, int current, int total, int flags,
         boolean runtime, CompileResult result, File runtimeDir) {
      ProjectService service = new ProjectService();
      int status = service.downloadProject(link, project, result, runtimeDir, runtime, dest);
      if (status != 0) {
         List<Diagnostics> messages = new ArrayList<>(result.getErrors());
         messages.add(new Diagnostics(null, Diagnostics.ErrorCode.DOWNLOAD_FAILED, Diagnostics.ErrorLevel.error,
               link.getAddress(), service.getMessage()));
         result.setMessages(messages);
      }
      return status;
   }
}
