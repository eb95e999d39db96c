/*
 * The table of the places that the compiled jumps of a program, and of the programs it calls, go
 * to: the offset of each jump target, in offset order. It is left out of the code when no jump has a
 * target.
 */
package unnamed;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class LabelBlock extends AbstractOperandBinding {

	private final List<AbstractOperandBinding> targets;

	public LabelBlock(Program program) {
		super(program, "LBLBLK");
		targets = program.getProgramsCalled().stream()
				.flatMap(p -> p.getComponents().stream())
				.flatMap(c -> c instanceof Jump j ? Stream.of(j.getTarget()) : Stream.empty())
				.filter(Objects::nonNull)
				.distinct()
				.toList();
	}

	public boolean isEmpty() {
		return targets.isEmpty();
	}

	@Override
	public int getSize() {
		return 2 + targets.size();
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		out.writeInt(targets.size());
		targets.stream().mapToInt(AbstractOperandBinding::getOffset).sorted().forEach(out::writeInt);
	}

	@Override
	public String toString() {
		return getName() + " " + targets.size();
	}
}
