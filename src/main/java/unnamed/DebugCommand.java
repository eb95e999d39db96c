/*
 * One command to the PLC debugger. The action is an odd number: 1 set, 3 clear and 5 clear all
 * breakpoints, 7 run to breakpoint, 9 single scan, 11 single step, 13 stop scan, 15 poll the
 * status, 17 get the program counter and 19 update enable output. Breakpoint commands and the
 * single step carry their breakpoints; run, scan, step and enable output carry the debug mode.
 */
package unnamed;

public class DebugCommand
{
    private int action;
    private DebugBreakpoint[] breakpoints;
    private int debugMode = 0;

    public DebugCommand(int action)
    {
        this(action, null);
    }

    public DebugCommand(int action, DebugBreakpoint[] breakpoints)
    {
        this.action = action;
        this.breakpoints = breakpoints;
    }

    public int getAction()
    {
        return action;
    }

    public DebugBreakpoint[] getBreakpoints()
    {
        return breakpoints;
    }

    public int getDebugMode()
    {
        return debugMode;
    }

    public void setDebugMode(int value)
    {
        debugMode = value;
    }
}
