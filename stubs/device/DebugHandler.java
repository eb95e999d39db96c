/*
 * Part of the stand-in PLC device (see PlcDevice), not a real PLC: its debugger. It answers the
 * "DEBUG" requests that the app's RequestEncoder writes, in the layout that the app's ReplyDecoder
 * reads (big-endian; request: short action, short debug mode, short address count, int addresses;
 * answer: short action, short result code, short state, short address count, int addresses, the
 * program counter first). It keeps, per device, up to 8 breakpoints as byte-code addresses of the
 * compiled program, the program counter, the state (0 halted, 1 running), the enable-output flag,
 * the pending action and its result code. Running moves the program counter to the next breakpoint
 * after it in address order, wrapping round; a step moves it to the first address the app sends as
 * the next one.
 */
package device;

import java.nio.ByteBuffer;
import java.util.TreeSet;

import unnamed.Reply;
import unnamed.WireCodec;

public class DebugHandler implements DeviceHandler
{
    private static final int MAX_BREAKPOINTS = 8;

    /** The debugger's state on one device */
    static class Debugger
    {
        final TreeSet<Integer> breakpoints = new TreeSet<>();
        int programCounter = -1;   // none until the program first halts at a breakpoint
        int state = 0;             // 0 halted, 1 running
        int enableOutput = 0;
        int pendingAction = 0;
        int resultCode = 0;
        boolean polledWhileRunning = false;
    }

    static void register(PlcDevice device)
    {
        device.register(WireCodec.DEBUG, new DebugHandler());
    }

    @Override
    public Reply handle(DeviceState state, Object args)
    {
        ByteBuffer in = ByteBuffer.wrap((byte[])args);
        int action = in.getShort();
        int debugMode = in.getShort();
        int[] addresses = new int[in.getShort() & 0xFFFF];
        for (int i = 0; i < addresses.length; ++i)
            addresses[i] = in.getInt();

        Debugger d = (Debugger)state.extra.computeIfAbsent("debugger", k -> new Debugger());
        synchronized (d)
        {
            int result = 0;
            switch (action)
            {
              case 1:   // set breakpoint
                if (addresses.length == 0 || (d.breakpoints.size() >= MAX_BREAKPOINTS && !d.breakpoints.contains(addresses[0])))
                    result = 1;
                else
                    d.breakpoints.add(addresses[0]);
                break;
              case 3:   // clear breakpoint
                if (addresses.length == 0 || !d.breakpoints.remove(addresses[0]))
                    result = 1;
                break;
              case 5:   // clear all
                d.breakpoints.clear();
                break;
              case 7:   // run to breakpoint: the polls see it running first
                start(d, action, 1);
                d.state = 1;
                d.polledWhileRunning = false;
                break;
              case 9:   // single scan: the scan halts at the next breakpoint, if any
                start(d, action, 0);
                haltAtNextBreakpoint(d);
                break;
              case 11:  // single step to the next place the app names
                start(d, action, addresses.length == 0 ? 1 : 0);
                if (addresses.length > 0)
                    d.programCounter = addresses[0];
                d.state = 0;
                break;
              case 13:  // stop scan
                start(d, action, 0);
                d.state = 0;
                break;
              case 15:  // poll status and program counter
              case 17:
                if (d.pendingAction == 7 && d.state == 1)
                {
                    // The first poll sees the program running; later ones find it halted at the
                    // next breakpoint, unless there is none to halt at
                    if (d.polledWhileRunning && !d.breakpoints.isEmpty())
                    {
                        haltAtNextBreakpoint(d);
                        d.resultCode = 0;
                    }
                    d.polledWhileRunning = true;
                }
                return answer(d.pendingAction != 0 ? d.pendingAction : action, d.resultCode, d);
              case 19:  // enable output
                d.enableOutput = debugMode;
                break;
              default:
                result = 1;
                break;
            }
            return answer(action, result, d);
        }
    }

    private static void start(Debugger d, int action, int resultCode)
    {
        d.pendingAction = action;
        d.resultCode = resultCode;
    }

    private static void haltAtNextBreakpoint(Debugger d)
    {
        if (!d.breakpoints.isEmpty())
        {
            Integer next = d.breakpoints.higher(d.programCounter);
            d.programCounter = next != null ? next : d.breakpoints.first();
        }
        d.state = 0;
    }

    private static Reply answer(int action, int resultCode, Debugger d)
    {
        boolean hasPc = d.state == 0 && d.programCounter >= 0;
        ByteBuffer out = ByteBuffer.allocate(8 + (hasPc ? 4 : 0));
        out.putShort((short)action).putShort((short)resultCode).putShort((short)d.state).putShort((short)(hasPc ? 1 : 0));
        if (hasPc)
            out.putInt(d.programCounter);
        return new Reply(0, out.array());
    }
}
