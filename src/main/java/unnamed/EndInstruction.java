/*
 * The last instruction of a laid-out program: it ends the code, and nothing runs after it.
 */
package unnamed;

public class EndInstruction extends AbstractOperandBinding {

	public EndInstruction(Program ctx) {
		super(ctx, "END");
	}

	@Override
	public int getSize() {
		return 1;
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
	}

	@Override
	public String toString() {
		return getName();
	}
}
