/*
 * Compiles a search in a string, for another string or for a hex value between two positions,
 * into one instruction named by the function: a true operand, the parameters padded to five slots
 * and the integer receiver, which gets the found position or 0.
 */
package unnamed;

import java.util.List;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.TerminalNode;

public class StringSearch extends OperandNode {
	private String name;

	public StringSearch(ProgramCompiler parser, TerminalNode node, List<Expr> params) {
		super(parser, node, params);
		name = node.getText().toUpperCase();
		dataType = 43;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = resolveSelf(left);
		compiler.addInstruction(new Instruction2(compiler, name, Stream.of(
			Stream.of(trueOperand()),
			paramSlots(5, emptyOperand()),
			Stream.of(res)
		).flatMap(s -> s).toList()));
		return res;
	}
}
