/*
 * Compiles a part of a string, count characters from a 1-based start, into a MID instruction: a
 * true operand, the string, the count, the start and the string receiver. The string functions
 * that cut, insert or replace are built from these parts.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.tree.TerminalNode;

public class SubstringFunction extends OperandNode {

	public SubstringFunction(ProgramCompiler parser, TerminalNode node, int offset, Expr text, Expr start, Expr count) {
		super(parser, node, offset, Arrays.asList(text, start, count));
		dataType = 113;
	}

	@Override
	public Expr emit(Expr left) {
		Expr res = cacheOrSupply(left, () -> new StrOperand(compiler, new NamedVar(compiler.getSettings(), new String(new char[128]))));
		compiler.addInstruction(new Instruction2(compiler, "MID", List.of(
			trueOperand(), paramOrEmpty(0), paramOrEmpty(2), paramOrEmpty(1), res)));
		return res;
	}
}
