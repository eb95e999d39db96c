/*
 * One bit of a word tag. The word itself is bound as its base operand.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcBitOfWordTag;

public class BitOfWordOperand extends BitOperand {

	private ValueOperand base;

	public BitOfWordOperand(CompileContext context, AdcBitOfWordTag tag) {
		super(context, tag);
	}

	public void setBase(ValueOperand base) {
		this.base = base;
	}
}
