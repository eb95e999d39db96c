/*
 * Connects to the CPU of a connection's project through its link: the result holds the link's
 * status; its payload, the package entries the CPU reports, is null when it reports none.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.ftp.FtpConnection;
import com.renlalio.common.model.project.AdcProjectLink;

public class CpuConnector {

   public static CommResult connect(FtpConnection connection, int flags, boolean online) {
      AdcProjectLink link = connection.getProject().getCommLink();
      if (link == null) {
         return new CommResult(600, null);
      }
      return new CommResult(new ProjectService().getLinkStatus(link, !online), null);
   }
}
