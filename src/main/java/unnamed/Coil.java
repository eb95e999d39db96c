/*
 * A coil that a guard group adds to the compiler's instruction list: an output that the guarded
 * instructions drive. The group attaches it to the bindings it is wired to, the anchor whose state
 * it takes and the instruction it acts for; its byte code names the offsets of those bindings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Coil extends AbstractOperandBinding {
	private List<AbstractOperandBinding> owners = new ArrayList<>();

	public Coil(ProgramCompiler compiler) {
		super(compiler.getSettings(), "COIL");
	}

	/** Wires this coil to owner; a null owner leaves it as it is. */
	public void attach(AbstractOperandBinding owner) {
		if (owner != null && !owners.contains(owner)) {
			owners.add(owner);
		}
	}

	public List<AbstractOperandBinding> getOwners() {
		return owners;
	}

	@Override
	public int getSize() {
		return 2 + owners.size();
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		out.writeInt(owners.size());
		owners.forEach(owner -> out.writeInt(owner.getOffset()));
	}

	@Override
	public String toString() {
		return getName() + " " + owners.stream().map(owner -> String.valueOf(owner.getOffset())).collect(Collectors.joining(", "));
	}
}
