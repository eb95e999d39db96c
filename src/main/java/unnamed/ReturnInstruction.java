/*
 * Return instruction whose next debug addresses follow its emitted nodes.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class ReturnInstruction extends FlowInstruction {

	public ReturnInstruction(Program ctx, int i, String sig) {
		super(ctx, "RTN", i, sig);
	}

	ReturnInstruction(Program ctx, String n, int i, String sig) {
		super(ctx, n, i, sig);
	}

	ReturnInstruction(Program ctx, String n, AdcInstruction inst, OperandHolder dop) {
		super(ctx, n, inst, dop);
	}

	@Override
	public Vector<Integer> getNextValues(List<DebugBreakpoint> l) {
		// For each emitted node, finds its breakpoint in l and takes the address of the entry
		// after it, giving one address per emitted node.
		return getChildren().stream()
				.map((k) -> new DebugBreakpoint(k, k.getOpIndex()))
				.map((m) -> l.get(l.indexOf(m) + 1).getAddress())
				.collect(Collectors.toCollection(Vector::new));
	}
}
