/*
 * A file to be sent to the PLC: the local file, the name it takes on the PLC (null to keep its own)
 * and the offset at which its data starts, after any header and table it begins with.
 */
package com.renlalio.common.model.ftp;

import java.io.File;

public class FtpFile {

    private final File file;
    private final String remoteName;
    private int dataOffset;

    public FtpFile(File file, String remoteName) {
        this.file = file;
        this.remoteName = remoteName;
    }

    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }

    public File getFile() {
        return file;
    }

    /**
     * The name on the PLC: the one given, or the local file's own.
     */
    public String getRemoteName() {
        return remoteName != null ? remoteName : file.getName();
    }

    public int getDataOffset() {
        return dataOffset;
    }
}
