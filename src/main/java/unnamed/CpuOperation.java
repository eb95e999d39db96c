/*
 * An operation on the CPU through a file connection: the subclass does the work in
 * executeCpuTask, with the operation's flags, and takes the package entries the CPU reports.
 */
package unnamed;

import com.renlalio.comm.data.PackageEntry;
import com.renlalio.common.model.ftp.FtpConnection;

import java.util.List;

public abstract class CpuOperation {

   protected final FtpConnection ftpConnection;
   protected int flags;
   private Object operationData;

   protected CpuOperation(FtpConnection connection) {
      this.ftpConnection = connection;
   }

   protected void beginOperation(Object data) {
      operationData = data;
   }

   protected abstract int executeCpuTask();

   protected abstract void applyEntries(List<PackageEntry> entries, PackageEntry scanEntry);

   public int run() {
      return executeCpuTask();
   }
}
