/*
 * Follows an instruction that writes an array element and writes the element's computed address
 * after it. Further operands on the same element in that instruction find the binding through it
 * and reuse it.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcArrayTag;

public class ArrayTagReference extends AbstractOperandBinding {

	private final ArrayTagBinding binding;

	public ArrayTagReference(CompileContext context, ArrayTagBinding binding) {
		super(context, "AREF");
		this.binding = binding;
	}

	public ArrayTagBinding getBinding() {
		return binding;
	}

	/** True for the element tag that the binding was made for */
	public boolean refersTo(AdcArrayTag t) {
		return binding.getArrayTag() == t;
	}

	@Override
	public int getSize() {
		return 2;
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		out.writeInt((int)binding.getAddress());
	}

	@Override
	public String toString() {
		return getName() + " " + binding.getArrayTag().getTagName();
	}
}
