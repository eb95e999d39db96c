/*
 * Compiles the list functions of a math call, minimum, maximum, average, median and standard
 * deviation of up to sixteen values, into one instruction named by the function: a true operand,
 * the number of values, the values padded to sixteen slots and the receiver. Average, median and
 * deviation give a float; minimum and maximum are float only when a value is.
 */
package unnamed;

import java.util.List;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.TerminalNode;

public class MathFunction extends OperandNode {
	private String name;

	public MathFunction(ProgramCompiler parser, TerminalNode node, int type, List<Expr> params) {
		super(parser, node, params);
		name = node.getText().toUpperCase();
		dataType = type > 88 || params.stream().anyMatch(p -> p != null && p.isFloat()) ? 63 : 43;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = resolveSelf(left);
		compiler.addInstruction(new Instruction2(compiler, name, Stream.of(
			Stream.of(trueOperand(), new ConstantElement(compiler, paramCount())),
			paramSlots(16, emptyOperand()),
			Stream.of(res)
		).flatMap(s -> s).toList()));
		return res;
	}
}
