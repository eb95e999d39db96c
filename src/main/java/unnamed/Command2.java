/*
 * The request object that monitors, writers and services fill and hand to a Connection: setTarget
 * and setArgs are the names they use for the command's payload and arguments.
 */
package unnamed;

public class Command2 extends Command
{
    public void setTarget(Object target)
    {
        setPayload(target);
    }

    public void setArgs(Object args)
    {
        setParameters(args);
    }
}
