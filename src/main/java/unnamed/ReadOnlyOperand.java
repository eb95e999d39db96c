/*
 * An operand whose tag the program can read but not write, such as a module input.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;

public class ReadOnlyOperand extends ValueOperand {

	public ReadOnlyOperand(CompileContext context, AdcDataOperand operand) {
		super(context, operand);
	}
}
