/*
 * A place in a program where the PLC debugger halts: a line (rung index) of a program or UDI,
 * with the row at that line. The compiler makes one for each compiled item the debugger can stop
 * at, identified by that item and its op index, with the item's code address and the breakpoints
 * that can run next.
 */
package unnamed;

import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.rll.ProgramRow;

import java.util.ArrayList;
import java.util.List;

public class DebugBreakpoint implements Comparable<DebugBreakpoint>
{
    private Object operand;
    private int address;
    private List<DebugBreakpoint> nextBreakpoints = new ArrayList<>();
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

    /**
     * The breakpoint of a compiled item; lineNumber is the item's op index. A breakpoint sits on
     * the item's root owner, so an item and the code laid out before it share one.
     */
    public DebugBreakpoint(Object operand, int opIndex)
    {
        this.operand = operand instanceof AbstractOperandBinding item ? item.getRootOwner() : operand;
        this.lineNumber = opIndex;
    }

    public int getAddress()
    {
        return address;
    }

    public void setAddress(int address)
    {
        this.address = address;
    }

    /**
     * The code offset of the item, which is the breakpoint's address.
     */
    public int getOffset()
    {
        return address;
    }

    /**
     * Adds a breakpoint that can run after this one, once.
     */
    public void addNext(DebugBreakpoint next)
    {
        if (next != null && !nextBreakpoints.contains(next))
            nextBreakpoints.add(next);
    }

    public List<DebugBreakpoint> getNextBreakpoints()
    {
        return nextBreakpoints;
    }

    /**
     * The place in the source that a compiled item's breakpoint stands for: the program of the
     * item's task, the rung and its row, and the UDI flag, with the item's address. The rung is
     * found by counting the op index over the instructions of the logic rungs of the program's
     * last compile, the way the compiler handed op indexes out. Null when the item has no rung.
     */
    public DebugBreakpoint toSourcePlace()
    {
        if (!(operand instanceof AbstractOperandBinding item) || lineNumber < 0)
            return null;
        boolean inUdi = item.isInCallableUnit();
        ProgramSource source = item.getContext().getProject().getProgramSource(item.getTaskName(), inUdi);
        if (source == null || !(source.getProgram() instanceof DefaultProgramFactory program) || program.getDataModel() == null)
            return null;
        int index = lineNumber;
        for (DataModel rung : program.getDataModel())
        {
            if (!rung.isLogic())
                continue;
            if (index < rung.getInstructions().size())
            {
                DebugBreakpoint place = new DebugBreakpoint(source.getName(), rung.getRungIndex(),
                        source.getProgramRow(rung.getRungIndex()), inUdi);
                place.setAddress(address);
                return place;
            }
            index -= rung.getInstructions().size();
        }
        return null;
    }

    // Ordered by address, then by op index
    @Override
    public int compareTo(DebugBreakpoint other)
    {
        int c = Integer.compare(address, other.address);
        return c != 0 ? c : Integer.compare(lineNumber, other.lineNumber);
    }

    // A compiled item's breakpoint is the same as another for the same item and op index
    @Override
    public boolean equals(Object obj)
    {
        if (operand == null)
            return super.equals(obj);
        return obj instanceof DebugBreakpoint bp && bp.operand == operand && bp.lineNumber == lineNumber;
    }

    @Override
    public int hashCode()
    {
        return operand == null ? super.hashCode() : System.identityHashCode(operand) * 31 + lineNumber;
    }

    @Override
    public String toString()
    {
        return operand != null ? operand + " #" + lineNumber : programName + ":" + lineNumber;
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
