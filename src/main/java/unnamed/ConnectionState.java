/*
 * Whether the application is connected to a PLC, and the connection's state number, which is the
 * one PacConnection keeps and reports as the "State" property.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacConnection;

import java.beans.PropertyChangeListener;

public class ConnectionState
{
    /** True while the application's connection is open. */
    public static boolean isConnected()
    {
        Connection conn = AppContext.getConnection();
        return conn != null && !conn.isClosed();
    }

    public static void setState(int state)
    {
        PacConnection.setState(state);
    }

    public static void AddPropertyChangeListener(PropertyChangeListener listener)
    {
        PacConnection.addStateListener(listener);
    }

    public static void RemovePropertyChangeListener(PropertyChangeListener listener)
    {
        PacConnection.removeStateListener(listener);
    }
}
