/*
 * The application's communication session: one session object that the monitors send as the
 * target of their requests and that PlcFacade.disposeSession ends on the PLCs.
 */
package unnamed;

public class ServiceContext
{
    private static final ServiceContext instance = new ServiceContext();

    private final Command2 session = new Command2();

    public static ServiceContext getInstance()
    {
        return instance;
    }

    public Command2 getSession()
    {
        return session;
    }
}
