/*
 * The instruction buffers of a laid-out program: one for each scan instruction (such as the FIFO
 * and LIFO instructions) of the program, and one for each of the programs it calls per call, which
 * keep their state across scans in a scan string. It writes its code, the number of buffers and
 * the address of each buffer's scan string.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class BufferBlock extends AbstractOperandBinding {

	private final List<StringOperand> buffers;

	public BufferBlock(Program program) {
		super(program, "BUFBLK");
		buffers = program.collectInstructions(null, new ArrayList<>());
	}

	/** The buffers taken */
	public int getMaxSize() {
		return buffers.size();
	}

	@Override
	public int getSize() {
		return 2 + buffers.size();
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		out.writeInt(buffers.size());
		buffers.forEach(buffer -> out.writeInt((int) buffer.getAddress()));
	}

	@Override
	public String toString() {
		return getName() + " " + buffers.size();
	}
}
