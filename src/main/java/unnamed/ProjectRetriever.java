/*
 * Checks a loaded project against the version it was saved with, on its own thread, and hands the
 * outcome to the ProjectOpener that waits for it. Opening (mode 0) answers 0 with the project and
 * whether it was saved by the same kind of software (test or release), 14 with the project and
 * its version when an older minor version needs converting, 16 when only the build or revision is
 * older and the project is updated, 10 with the version when it is newer than this software
 * reads, and 1 when the version is missing or unreadable. Retrieving (mode 1) answers 0 with the
 * project.
 */
package unnamed;

import com.renlalio.comm.data.CommResponse;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import java.util.Properties;

public class ProjectRetriever implements Runnable {

   private final AdcProject project;
   private final Properties props;
   private final int mode;
   private final ProjectOpener opener;

   public ProjectRetriever(AdcProject project, Properties props, int mode, ProjectOpener opener) {
      this.project = project;
      this.props = props;
      this.mode = mode;
      this.opener = opener;
   }

   @Override
   public void run() {
      CommResponse response;
      try {
         response = mode == 1 ? new CommResponse(0, project, null) : check();
      } catch (RuntimeException e) {
         ErrorLogger.logException(e);
         response = new CommResponse(1, null, null);
      }
      opener.setResponse(response);
      opener.signalResponse();
   }

   private CommResponse check() {
      String text = props == null ? null : props.getProperty("PROJ_VER");
      AdcVersionId saved;
      try {
         saved = text == null ? null : new AdcVersionId(text);
      } catch (NumberFormatException e) {
         saved = null;
      }
      if (saved == null) {
         return new CommResponse(1, null, "The project file has no readable version.");
      }
      AdcVersionId current = VersionInfo.fileVersion;
      if (saved.compareTo(current) > 0) {
         return new CommResponse(10, new AdcVersionId[] {saved}, null);
      }
      if (saved.compareToMinor(current) < 0) {
         return new CommResponse(14, new Object[] {project, saved}, null);
      }
      if (saved.compareTo(current) < 0) {
         return new CommResponse(16, project, "The project was saved with version " + saved
               + " and has been updated to version " + current + ".");
      }
      boolean savedByTest = Boolean.parseBoolean(props.getProperty("TEST_FEATURES"));
      return new CommResponse(0, new Object[] {project, savedByTest == AdcSystem.isTestVersion()}, null);
   }
}
