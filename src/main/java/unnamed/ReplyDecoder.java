/*
 * Reads the PLC debugger's answer to a request into a DebugEvent, using the compile result to map
 * byte-code addresses back to program lines; null means the answer could not be decoded. The byte
 * layout is the debug wire format, shared with the device side of the communication layer, and is
 * not defined yet, so decoding is refused.
 */
package unnamed;

public class ReplyDecoder
{
    public static DebugEvent decode(byte[] reply, CompileResult moduleInfo)
    {
        throw new UnsupportedOperationException("The debug wire format is not defined yet");
    }
}
