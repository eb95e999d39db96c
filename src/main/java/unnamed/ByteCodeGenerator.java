/*
 * The last compiler pass: every item of the laid-out buffer writes its own byte code, in buffer
 * order, and gets a listing line with the words it wrote.
 */
package unnamed;

public class ByteCodeGenerator {

    private final Program program;

    public ByteCodeGenerator(Program program) {
        this.program = program;
    }

    public ByteWriter generate(BufferImpl buffer) {
        ByteWriter writer = new ByteWriter();
        for (AbstractOperandBinding item : buffer.getItems()) {
            int start = writer.size();
            item.emit(writer);
            writer.list(start, item.toString());
        }
        ErrorLogger.log(ErrorLogger.COMPILER, program.getTaskName() + ": " + writer.size() + " words of byte code");
        return writer;
    }
}
