/*
 * Reads the PLC debugger's answer into a DebugEvent; the compile result maps byte-code addresses
 * back to program rungs. Layout, big-endian: short action, short result code (0 when the command
 * has finished), short state (0 halted, 1 running), short address count, then each address as an
 * int: the program counter first, then its callers. An address that no compiled item's rung holds
 * leaves its slot null. Null means the answer could not be decoded: too short, or its length does
 * not match its count.
 */
package unnamed;

import java.nio.ByteBuffer;

public class ReplyDecoder
{
    public static DebugEvent decode(byte[] reply, CompileResult moduleInfo)
    {
        if (reply == null || reply.length < 8)
            return null;
        ByteBuffer in = ByteBuffer.wrap(reply);
        int action = in.getShort();
        int resultCode = in.getShort();
        int state = in.getShort();
        int count = in.getShort() & 0xFFFF;
        if (reply.length != 8 + 4 * count)
            return null;

        DebugBreakpoint[] places = new DebugBreakpoint[count];
        for (int i = 0; i < count; ++i)
        {
            int address = in.getInt();
            places[i] = moduleInfo.getDebugInfo().stream()
                    .filter(compiled -> compiled.getAddress() == address)
                    .map(DebugBreakpoint::toSourcePlace)
                    .filter(place -> place != null)
                    .findFirst()
                    .orElse(null);
        }
        return new DebugEvent(action, 0, resultCode, state, places);
    }
}
