/*
 * An operand on a tag that the program can change, a variable rather than a constant or a
 * read-only value.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;

public class NonConstOperand extends ValueOperand {

	public NonConstOperand(CompileContext context, AdcDataOperand operand) {
		super(context, operand);
	}
}
