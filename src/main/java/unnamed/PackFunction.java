/*
 * Compiles the conversions between a sign plus magnitude value and its two's complement into one
 * instruction named as its definition: a true operand, the input and the integer receiver.
 */
package unnamed;

import java.util.List;

public class PackFunction extends OperandNode {
	private String name;

	/**
	 * @param toComplement true - sign plus magnitude to two's complement, false - the reverse
	 */
	public PackFunction(ProgramCompiler parser, boolean toComplement, List<Expr> params) {
		super(parser, params);
		name = Instruction.getByCode(toComplement ? 160 : 161).getName();
		dataType = 43;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = resolveSelf(left);
		compiler.addInstruction(new Instruction2(compiler, name, List.of(trueOperand(), paramOrEmpty(0), res)));
		return res;
	}
}
