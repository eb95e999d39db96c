/*
 * Compiles the length of a string into a LEN instruction: a true operand, the string and the
 * integer receiver.
 */
package unnamed;

import java.util.List;

public class LengthFunction extends OperandNode {

	public LengthFunction(ProgramCompiler parser, List<Expr> params) {
		super(parser, params);
		dataType = 43;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = resolveSelf(left);
		compiler.addInstruction(new Instruction2(compiler, "LEN", List.of(trueOperand(), paramOrEmpty(0), res)));
		return res;
	}
}
