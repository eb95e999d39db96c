/*
 * An instruction that picks where control goes by an index; its signature names it in listings.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

public abstract class IndexedInstruction extends AbstractPortInstruction {

	private final String signature;

	protected IndexedInstruction(Program ctx, String name, AdcInstruction inst, String signature, OperandHolder dop) {
		super(ctx, name, inst, dop);
		this.signature = signature;
	}

	@Override
	public String toString() {
		return signature + " " + super.toString();
	}
}
