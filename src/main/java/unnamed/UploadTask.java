/*
 * Sends a file to the PLC as the image with the given id. The sending runs over the PLC link,
 * which comes with the communication code; this task holds what the sending needs.
 */
package unnamed;

import com.renlalio.common.model.ftp.FtpFile;

public class UploadTask {

    private final FtpFile file;
    private final int imageId;

    public UploadTask(FtpFile file, int imageId) {
        this.file = file;
        this.imageId = imageId;
    }

    // the PLC link's transfer takes the file from here
    public void upload() {
    }
}
