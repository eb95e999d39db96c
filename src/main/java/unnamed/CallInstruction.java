/*
 * The flow that closes the segment of a callable program: it goes back into the program that
 * called it, to the instruction after the call. name is the program's name.
 */
package unnamed;

public class CallInstruction extends FlowInstruction {

	public CallInstruction(Program ctx, int taskType, String name) {
		super(ctx, "CALL", taskType, name);
	}
}
