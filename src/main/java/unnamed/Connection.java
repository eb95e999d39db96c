/*
 * The application's channel to PLCs. send delivers one encoded request to the PLC of a link and
 * returns its answer as a CommResult. The transport and its frame format are the device side of
 * the communication layer, which implementations provide.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.project.AdcProjectLink;

public abstract class Connection
{
    /**
     * Must always return a result: status 0 with the answer as data, or a non-zero status when no
     * answer came.
     */
    public abstract CommResult send(AdcProjectLink link, byte[] request);
}
