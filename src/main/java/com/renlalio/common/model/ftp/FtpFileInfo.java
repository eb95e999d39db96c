/*
 * One file to send to a PLC: the link it goes over, the local file and the name it takes on the
 * PLC.
 */
package com.renlalio.common.model.ftp;

import com.renlalio.common.model.project.AdcProjectLink;

import java.io.File;

public class FtpFileInfo {

    private final AdcProjectLink link;
    private final File file;
    private final String remoteName;

    public FtpFileInfo(AdcProjectLink link, File file, String remoteName) {
        this.link = link;
        this.file = file;
        this.remoteName = remoteName;
    }

    public AdcProjectLink getLink() {
        return link;
    }

    public File getFile() {
        return file;
    }

    public String getRemoteName() {
        return remoteName;
    }
}
