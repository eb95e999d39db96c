/*
 * Connects to the CPU through the connection's link: the result holds the link's status; its
 * payload, the package entries the CPU reports by name, is null when it reports none.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.ftp.FtpConnection;
import com.renlalio.common.model.project.AdcProjectLink;

public class CpuConnector {

   public static CommResult connect(FtpConnection connection, int flags, boolean online) {
      AdcProjectLink link = connection.getLink();
      if (link == null) {
         return new CommResult(600, null);
      }
      ProjectService service = new ProjectService();
      int status = service.getLinkStatus(link, !online);
      return new CommResult(status, status == 0 ? service.getPackageEntries(link) : null);
   }
}
