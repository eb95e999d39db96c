/*
 * Compiles the conversion of a string to a number into one instruction named by the function: a
 * true operand, the string and the float receiver.
 */
package unnamed;

import java.util.List;

import org.antlr.v4.runtime.tree.TerminalNode;

public class StringConversion extends OperandNode {
	private String name;

	public StringConversion(ProgramCompiler parser, TerminalNode node, List<Expr> params) {
		super(parser, node, params);
		name = node.getText().toUpperCase();
		dataType = 63;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = resolveSelf(left);
		compiler.addInstruction(new Instruction2(compiler, name, List.of(trueOperand(), paramOrEmpty(0), res)));
		return res;
	}
}
