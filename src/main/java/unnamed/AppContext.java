/*
 * Holds the application's connection to the PLC, which the communication services pick up when
 * they are used. It is null while no connection has been made.
 */
package unnamed;

public class AppContext
{
    private static Connection connection = null;

    public static Connection getConnection()
    {
        return connection;
    }

    public static void setConnection(Connection value)
    {
        connection = value;
    }
}
