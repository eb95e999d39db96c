/*
 * An operand bound to a tag: its address is the one the context's tag layout gives the tag.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;

public class ValueOperand extends OperandHolder {

	private final AdcDataOperand operand;

	public ValueOperand(CompileContext context, AdcDataOperand operand) {
		super(context, operand.getTagNameData());
		this.operand = operand;
	}

	public ValueOperand(CompileContext context, AdcAbstractTag tag) {
		this(context, new AdcDataOperand(tag));
	}

	@Override
	public AdcAbstractTag getTag() {
		return operand.getTag();
	}

	@Override
	public AdcDataOperand getDataOperand() {
		return operand;
	}

	/** The layout that gives this operand's address */
	public AddressResolver<AddressRequest> getResolver() {
		return getTagResolver();
	}

	@Override
	public long getAddress() {
		AdcAbstractTag t = getTag();
		return (t == null) ? 0 : getResolver().getAddressOf(t);
	}
}
