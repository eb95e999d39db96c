/*
 * Compiles the sum of selected inputs into one instruction named as its definition: a true
 * operand, the eight input and selection flag pairs, absent ones empty, and the receiver. The sum
 * is a float when any input is.
 */
package unnamed;

import java.util.List;
import java.util.stream.Stream;

public class SystemCallInstruction extends OperandNode {

	public SystemCallInstruction(ProgramCompiler parser, List<Expr> params) {
		super(parser, params);
		dataType = params.stream().anyMatch(p -> p != null && p.isFloat()) ? 63 : 43;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = resolveSelf(left);
		compiler.addInstruction(new Instruction2(compiler, Instruction.getByCode(109).getName(), Stream.of(
			Stream.of(trueOperand()),
			paramSlots(16, emptyOperand()),
			Stream.of(res)
		).flatMap(s -> s).toList()));
		return res;
	}
}
