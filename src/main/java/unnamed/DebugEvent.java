/*
 * What the PLC debugger reported for a command: the command's action, a status (1 when the
 * command failed or gave up), the PLC's result code (0 when the command has finished), the
 * debugger state (0 halted, 1 running) and, while halted, the breakpoints where the program
 * counter sits, innermost first, followed by its callers.
 */
package unnamed;

public class DebugEvent
{
    private int action;
    private int status;
    private int resultCode = 0;
    private int state = 0;
    private DebugBreakpoint[] breakpoints = null;

    public DebugEvent(int action, int status)
    {
        this.action = action;
        this.status = status;
    }

    public DebugEvent(int action, int status, int resultCode, int state, DebugBreakpoint[] breakpoints)
    {
        this(action, status);
        this.resultCode = resultCode;
        this.state = state;
        this.breakpoints = breakpoints;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public void setStatus(int value)
    {
        status = value;
    }

    public int getState()
    {
        return state;
    }

    public DebugBreakpoint[] getBreakpoints()
    {
        return breakpoints;
    }
}
