/*
 * Turns a debug command into the bytes of one request to the PLC; the compile result maps the
 * command's breakpoints to byte-code addresses. The byte layout is the debug wire format, shared
 * with the device side of the communication layer, and is not defined yet, so encoding is refused.
 */
package unnamed;

public class RequestEncoder
{
    public static byte[] encode(DebugCommand command, CompileResult moduleInfo)
    {
        throw new UnsupportedOperationException("The debug wire format is not defined yet");
    }
}
