/*
 * A job that writes one of the files a transfer sends to the PLC. It is made with the name of the
 * file it writes and the directory to write it in; with no directory it writes into the default
 * directory, the system's temporary folder. generate writes the file and returns the files written
 * so far, or null after recording a message when the file could not be written.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class ExportTask
{
    private String fileName;
    private File saveDirectory;
    private final Vector<File> outputFiles = new Vector<>();
    private String message;

    public ExportTask()
    {
    }

    public ExportTask(String fileName, File saveDirectory)
    {
        this.fileName = fileName;
        this.saveDirectory = saveDirectory;
    }

    public abstract Vector<File> generate();

    public String getFileName()
    {
        return fileName;
    }

    /**
     * Null when the file goes to the default directory.
     */
    public File getSaveDirectory()
    {
        return saveDirectory;
    }

    public File getDefaultDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * A big-endian stream over a new file, creating the folders it lies in.
     */
    protected DataOutputStream openStream(File file) throws IOException
    {
        File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null)
        {
            parent.mkdirs();
        }

        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    protected void addOutputFile(File file)
    {
        outputFiles.add(file);
    }

    public Vector<File> getOutputFiles()
    {
        return outputFiles;
    }

    /**
     * Why the last generate failed, null while none has.
     */
    public String getMessage()
    {
        return message;
    }

    protected void setMessage(String message)
    {
        this.message = message;
    }
}
