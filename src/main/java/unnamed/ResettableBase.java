/*
 * Base of the services that reach PLCs through a Connection. reset returns the service to its
 * state before first use, without a connection.
 */
package unnamed;

public class ResettableBase
{
    private Connection connection = null;

    public void setConnection(Connection value)
    {
        connection = value;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public void reset()
    {
        connection = null;
    }
}
