/*
 * Turns a debug command into the bytes of one request to the PLC debugger; the compile result maps
 * the command's breakpoints to the byte-code addresses of their compiled items. Layout, big-endian:
 * short action, short debug mode, short address count, then each address as an int. Set and clear
 * carry the address of the first compiled item on the breakpoint's rung (none when the rung has no
 * code); a single step carries the addresses that can run after the item the program counter is at.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RequestEncoder
{
    public static byte[] encode(DebugCommand command, CompileResult moduleInfo)
    {
        List<Integer> addresses = new ArrayList<>();
        DebugBreakpoint[] breakpoints = command.getBreakpoints();
        if (breakpoints != null && breakpoints.length > 0 && breakpoints[0] != null)
        {
            DebugBreakpoint place = breakpoints[0];
            for (DebugBreakpoint compiled : moduleInfo.getDebugInfo())
            {
                if (command.getAction() == 11)
                {
                    // The program counter's place came from ReplyDecoder and carries the address
                    if (compiled.getAddress() == place.getAddress())
                    {
                        compiled.getNextBreakpoints().forEach(next -> addresses.add(next.getAddress()));
                        break;
                    }
                }
                else if (isAt(compiled.toSourcePlace(), place))
                {
                    addresses.add(compiled.getAddress());
                    break;
                }
            }
        }

        ByteBuffer request = ByteBuffer.allocate(6 + 4 * addresses.size());
        request.putShort((short)command.getAction())
               .putShort((short)command.getDebugMode())
               .putShort((short)addresses.size());
        addresses.forEach(request::putInt);
        return request.array();
    }

    private static boolean isAt(DebugBreakpoint compiled, DebugBreakpoint place)
    {
        return compiled != null
            && compiled.getLineNumber() == place.getLineNumber()
            && compiled.isUDI() == place.isUDI()
            && compiled.getProgramName().equalsIgnoreCase(place.getProgramName());
    }
}
