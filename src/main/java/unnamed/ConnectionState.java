/*
 * Whether the application is connected to a PLC, and the connection's state number, which is the
 * one PacConnection keeps and reports as the "State" property.
 */
package unnamed;

import com.renlalio.apps.pac.editor.stext.EditHistory;
import com.renlalio.apps.pac.util.PacConnection;

import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.Set;

public class ConnectionState
{
    /** True while the application's connection is open. */
    public static boolean isConnected()
    {
        Connection conn = AppContext.getConnection();
        return conn != null && !conn.isClosed();
    }

    /**
     * The options a text editor's history starts with: the text is checked as it is typed.
     */
    public static Set<EditHistory.Option> getDefaultOptions()
    {
        return EnumSet.of(EditHistory.Option.CHECK);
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
