/*
 * A string value: a string tag, a string literal, or a string buffer that a call writes its
 * result into.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

public class StrOperand extends TagElement {

	public StrOperand(ProgramCompiler compiler, AdcAbstractTag tag) {
		super(compiler, tag);
	}

	public StrOperand(ProgramCompiler compiler, String literal) {
		this(compiler, new NamedVar(compiler.getSettings(), literal));
	}

	public StrOperand(ProgramCompiler compiler, OperandHolder operand) {
		super(compiler, operand, 113);
	}
}
