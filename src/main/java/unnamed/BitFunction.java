/*
 * Compiles the bit shifts and rotations of an integer into one instruction named by the function:
 * a true operand, the input, the number of bits and the integer receiver.
 */
package unnamed;

import java.util.List;

import org.antlr.v4.runtime.tree.TerminalNode;

public class BitFunction extends OperandNode {
	private String name;

	public BitFunction(ProgramCompiler parser, TerminalNode node, int type, List<Expr> params) {
		super(parser, node, params);
		name = Instruction.getByCode(type).getName();
		dataType = 43;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = resolveSelf(left);
		compiler.addInstruction(new Instruction2(compiler, name, List.of(trueOperand(), paramOrEmpty(0), paramOrEmpty(1), res)));
		return res;
	}
}
