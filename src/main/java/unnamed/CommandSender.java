/*
 * Sends debug commands that the PLC answers. sendCommand returns the transport status, and the
 * result of the command is then polled by a RequestWorker; sendQuery waits for the PLC's answer
 * and returns the result code it carries.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.project.AdcProjectLink;

import java.util.Vector;

public class CommandSender
    extends WriteSender
{
    public int sendCommand(Connection connection, AdcProjectLink link, DebugCommand command, CompileResult moduleInfo)
    {
        return send(connection, link, command, moduleInfo);
    }

    /**
     * A failed transport returns its status; an answer that cannot be decoded returns 1.
     */
    public int sendQuery(Connection connection, AdcProjectLink link, DebugCommand command, CompileResult moduleInfo)
    {
        CommResult reply = exchange(connection, link, RequestEncoder.encode(command, moduleInfo));
        if (reply.getStatus() != 0)
            return reply.getStatus();

        DebugEvent event = ReplyDecoder.decode((byte[])((Vector<?>)reply.getData()).get(1), moduleInfo);
        return event != null ? event.getResultCode() : 1;
    }
}
