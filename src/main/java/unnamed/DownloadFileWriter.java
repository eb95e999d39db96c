/*
 * A download file writer: an export task that writes one file of a download into the download
 * folder, or into the target folder when one is set. save writes the file and returns the files
 * written so far, or null when it could not be written; as an export task it generates by saving.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

import java.io.File;
import java.util.Vector;

public abstract class DownloadFileWriter extends ExportTask
{
    /**
     * Takes the place of the download folder when set.
     */
    protected File targetFolder;

    public DownloadFileWriter()
    {
    }

    public DownloadFileWriter(String fileName, File downloadFolder)
    {
        super(fileName, downloadFolder);
    }

    public abstract Vector<File> save();

    @Override
    public Vector<File> generate()
    {
        return save();
    }

    public File getDownloadFolder()
    {
        return getSaveDirectory();
    }

    public File getOutputFolder()
    {
        return targetFolder;
    }

    /**
     * The id the PLC knows the tag by.
     */
    protected long getTagId(AdcAbstractTag tag)
    {
        return tag.getLongSystemId();
    }
}
