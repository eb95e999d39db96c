/*
 * Writes the current CPU module's Ethernet port settings to a binary download file. It writes two
 * web-server flags, the lockout time as a short, five tag ids as 8-byte longs, and a start-page
 * string in writeUTF form. A missing or deleted tag is written as id 0, so the field layout never
 * changes. save picks the folder, writes the data, records the file and returns the collected
 * output files, or null on failure.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacContext;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.plc.AdcEthernetPort;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Vector;

public class EthernetSettingsExporter extends DownloadFileWriter
{
    private AdcEthernetPort ethernetPort;

    public EthernetSettingsExporter()
    {
        super();
    }

    /**
     * The project argument is not used. The port always comes from PacContext's current project.
     */
    public EthernetSettingsExporter(String fName, java.io.File fDownloadFolder, AdcProject project)
    {
        super(fName, fDownloadFolder);
        this.ethernetPort = PacContext.getCurrentProject().getPlcConfig().getCpuModule().getEnetPort();
    }

    @Override
    public Vector<File> save()
    {
        File enetFile = null;

        // targetFolder, when set, takes the place of the download folder.
        if (targetFolder == null)
            enetFile = new File(getDownloadFolder(), getFileName());
        else
            enetFile = new File(targetFolder, getFileName());

        // try-with-resources closes the stream on both success and failure.
        try (DataOutputStream dataOutStream = openStream(enetFile))
        {
            writePortSettings(dataOutStream, ethernetPort);

            addOutputFile(enetFile);
            return getOutputFiles();
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }

        return null;
    }

    private void writePortSettings(DataOutputStream dataOutStream, AdcEthernetPort enPort)
    {
        // With no port, nothing is written, yet save still records and returns the empty file.
        if (null == enPort)
            return;

        try
        {
            // Written as true only when the server type option equals 1.
            dataOutStream.writeBoolean(enPort.getWebServerTypeOption() == 1);
            dataOutStream.writeBoolean(enPort.getWebTimeoutOption());
            // writeShort keeps only the low 16 bits of the lockout time.
            dataOutStream.writeShort(enPort.getWebServerLockoutTime());

            AdcDataOperand attemptDataOp = enPort.getMaxRemoteAttempts();
            AdcAbstractTag maxAttemptsTag = attemptDataOp != null ? attemptDataOp.getData() : null;
            // Each tag slot holds the tag's id, or 0 when the operand, its tag or a live
            // (undeleted) tag is missing. The five slots keep a fixed order: max attempts, go-to
            // page, disable remote, remote connections, failed connections.
            if (null == maxAttemptsTag || true == maxAttemptsTag.isDeleted())
                dataOutStream.writeLong(0);
            else
                dataOutStream.writeLong(getTagId(maxAttemptsTag));

            AdcDataOperand pageDataOp = enPort.getGoToPage();
            AdcAbstractTag goToPageTag = pageDataOp != null ? pageDataOp.getData() : null;
            if (null == goToPageTag || true == goToPageTag.isDeleted())
                dataOutStream.writeLong(0);
            else
                dataOutStream.writeLong(getTagId(goToPageTag));

            AdcDataOperand disconnectDataOp = enPort.getDisableRemote();
            AdcAbstractTag disConTag = disconnectDataOp != null ? disconnectDataOp.getData() : null;
            if (null == disConTag || true == disConTag.isDeleted())
                dataOutStream.writeLong(0);
            else
                dataOutStream.writeLong(getTagId(disConTag));

            AdcDataOperand enableDataOp = enPort.getRemoteConnections();
            AdcAbstractTag remoteConTag = enableDataOp != null ? enableDataOp.getData() : null;
            if (null == remoteConTag || true == remoteConTag.isDeleted())
                dataOutStream.writeLong(0);
            else
                dataOutStream.writeLong(getTagId(remoteConTag));

            AdcDataOperand remoteFailDataOp = enPort.getFailedRemoteConn();
            AdcAbstractTag failedRemoteConnTag = remoteFailDataOp != null ? remoteFailDataOp.getData() : null;
            if (null == failedRemoteConnTag || true == failedRemoteConnTag.isDeleted())
                dataOutStream.writeLong(0);
            else
                dataOutStream.writeLong(getTagId(failedRemoteConnTag));

            String startPage = "";
            if (enPort != null && enPort.getStartPage() != null)
                startPage = enPort.getStartPage();
            // The pattern is %-128s, so the text is left-justified and padded to 128 characters.
            // writeUTF then adds a 2-byte length prefix.
            dataOutStream.writeUTF((String.format("%-128s", startPage)));
        }
        catch (IllegalArgumentException ex)
        {
            // Rethrown so that save returns null for format errors.
            throw ex;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
