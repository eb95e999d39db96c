/*
 * Sends a file to the PLC as the image with the given id, over the link of the current connection
 * (PacConnection's link). The status of the last upload is kept.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacConnection;
import com.renlalio.common.model.ftp.FtpFile;
import com.renlalio.common.model.project.AdcProjectLink;

public class UploadTask {

    private final FtpFile file;
    private final int imageId;
    private int status = -1;

    public UploadTask(FtpFile file, int imageId) {
        this.file = file;
        this.imageId = imageId;
    }

    /**
     * Sends the file; with no link to a PLC the status is 600 (no connection).
     */
    public void upload() {
        AdcProjectLink link = PacConnection.getLink();
        status = link == null ? 600 : new ProjectService().sendFile(link, file, imageId, false);
    }

    public int getStatus() {
        return status;
    }
}
