/*
 * Told the result of a connect to the PLC: status 0 with the link when it connected.
 */
package unnamed;

import java.awt.Window;

public interface PlcConnectListener {

   void handlePlcConnect(Window dialogOwner, Object associatedData, int status);
}
