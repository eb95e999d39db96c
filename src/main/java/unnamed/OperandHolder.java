/*
 * An operand as an instruction slot holds it: an address, and mostly a tag behind it. An operand
 * writes no code of its own; the instruction holding it writes its address word. A direct operand
 * gives the address of its data, an indirect one (address mode 4) a place where the data's address
 * is found at run time.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.util.Vector;

public abstract class OperandHolder extends AbstractOperandBinding {

	/** Address mode of an operand whose data address is computed at run time */
	public static final int INDIRECT = 4;

	protected OperandHolder(CompileContext context, String name) {
		super(context, name);
	}

	/** The tag behind this operand, or null when it has none */
	public abstract AdcAbstractTag getTag();

	/** The address word that an instruction slot holding this operand gets */
	public abstract long getAddress();

	/** This operand's tag as an instruction operand, to be bound anew */
	public AdcDataOperand getDataOperand() {
		AdcAbstractTag t = getTag();
		return t == null ? null : new AdcDataOperand(t);
	}

	public int getAddressMode() {
		return 0;
	}

	public boolean isDirect() {
		return getAddressMode() != INDIRECT;
	}

	/**
	 * The operand that stands for this one and one bound from it: the bound one when it holds a
	 * tag, this one otherwise.
	 *
	 * @param children the children of the component that merges, for components a merge needs
	 */
	public OperandHolder merge(CompileContext context, OperandHolder other,
			Vector<AbstractOperandBinding> children) {
		return (other != null && other.getTag() != null) ? other : this;
	}

	/** The address after the operand's data; an operand's data is one word unless it says otherwise */
	public long getEndAddress() {
		return getAddress() + 4;
	}

	/** What this operand holds the place of: its tag, or else the operand itself under its name */
	public AddressRequest getSource() {
		AdcAbstractTag t = getTag();
		return (t != null) ? t : new AddressRequest() {
			@Override
			public String getName() {
				return OperandHolder.this.getName();
			}

			@Override
			public int getDataSize() {
				return (int) (getEndAddress() - getAddress());
			}
		};
	}

	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public void emit(ByteWriter out) {
	}

	@Override
	public String toString() {
		AdcAbstractTag t = getTag();
		return (t != null) ? t.getTagName() : getName();
	}
}
