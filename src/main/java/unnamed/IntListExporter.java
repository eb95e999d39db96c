/*
 * Writes every int in the compile result to a download file as consecutive 4-byte big-endian
 * values. The file goes to the output folder, or to the download folder when no output folder is
 * set. save returns the collected output files, or null after logging any error.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Vector;

public class IntListExporter
    extends DownloadFileWriter
{
    private CompileResult info = null;

    public IntListExporter(String fProjectName, java.io.File fDownloadFolder, CompileResult info)
    {
        super(fProjectName, fDownloadFolder);

        this.info = info;
    }

    @Override
    public Vector<File> save()
    {
        File intListFile = null;
        File dir = getOutputFolder();
        String path = (dir != null) ? dir.getPath() : getDownloadFolder().getPath();
        intListFile = new File(path, getFileName());

        try (DataOutputStream ostream = openStream(intListFile))
        {
            // Writes no header or count: three values give exactly 12 bytes.
            for (int value : info.getIntValues())
            {
                ostream.writeInt(value);
            }

            addOutputFile(intListFile);
            return getOutputFiles();
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        return null;
    }
}
