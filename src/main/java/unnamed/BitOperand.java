/*
 * An operand of a single bit.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

public abstract class BitOperand extends ValueOperand {

	protected BitOperand(CompileContext context, AdcAbstractTag tag) {
		super(context, tag);
	}
}
