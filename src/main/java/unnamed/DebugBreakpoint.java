/*
 * A place in a program where the PLC debugger halts: a line (rung index) of a program or UDI,
 * with the row at that line.
 */
package unnamed;

import com.renlalio.common.model.rll.ProgramRow;

public class DebugBreakpoint
{
    private String programName;
    private int lineNumber;
    private ProgramRow row;
    private boolean udi;

    public DebugBreakpoint(String programName, int lineNumber, ProgramRow row, boolean udi)
    {
        this.programName = programName;
        this.lineNumber = lineNumber;
        this.row = row;
        this.udi = udi;
    }

    public String getProgramName()
    {
        return programName;
    }

    /**
     * The name shown for this place in the call stack: the program's name.
     */
    public String getDisplayName()
    {
        return programName;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public boolean isUDI()
    {
        return udi;
    }
}
