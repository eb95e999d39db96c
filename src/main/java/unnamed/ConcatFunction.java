/*
 * Compiles the joining of up to sixteen strings into a CONCAT instruction: a true operand, the
 * number of strings, the strings padded to sixteen slots and the string receiver.
 */
package unnamed;

import java.util.List;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ConcatFunction extends OperandNode {

	public ConcatFunction(ProgramCompiler parser, TerminalNode node, int offset, List<Expr> params) {
		super(parser, node, offset, params);
		dataType = 113;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = cacheOrSupply(left, () -> new StrOperand(compiler, new NamedVar(compiler.getSettings(), new String(new char[128]))));
		compiler.addInstruction(new Instruction2(compiler, "CONCAT", Stream.of(
			Stream.of(trueOperand(), new ConstantElement(compiler, paramCount())),
			paramSlots(16, emptyOperand()),
			Stream.of(res)
		).flatMap(s -> s).toList()));
		return res;
	}
}
