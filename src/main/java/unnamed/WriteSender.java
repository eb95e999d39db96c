/*
 * Sends a debug command to the PLC once, encoded with the link's compile result, and returns the
 * transport status (0 when the PLC took it). Without a connection nothing is sent and the status
 * is CONNECTION_CLOSED.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.project.AdcProjectLink;

public class WriteSender
{
    /**
     * Status of an exchange that could not be made because there is no connection.
     */
    private static final int CONNECTION_CLOSED = 903;

    public int send(Connection connection, AdcProjectLink link, DebugCommand command, CompileResult moduleInfo)
    {
        return exchange(connection, link, RequestEncoder.encode(command, moduleInfo)).getStatus();
    }

    static CommResult exchange(Connection connection, AdcProjectLink link, byte[] request)
    {
        if (connection == null)
            return new CommResult(CONNECTION_CLOSED, null);
        return connection.send(link, request);
    }
}
