/*
 * The one MATH instruction that an arithmetic expression tree compiles to. The outermost
 * MathInstruction hands itself over; its scan string comes first, then the function codes and the
 * operands of the whole tree, each list led by its length, in the depth-first order that
 * collectFunctionCodes and collectOperands give.
 */
package unnamed;

import java.util.List;
import java.util.stream.Stream;

public class MathInst extends Instruction2 {

	public MathInst(ProgramCompiler compiler, MathInstruction function) {
		super(compiler, "MATH", operandsOf(compiler, function));
	}

	private static List<Expr> operandsOf(ProgramCompiler compiler, MathInstruction function) {
		List<Expr> codes = function.collectFunctionCodes();
		List<Expr> operands = function.collectOperands();
		return Stream.of(
			Stream.<Expr>of(new ScanStringElement(compiler, function, 1, 32), new ConstantElement(compiler, codes.size())),
			codes.stream(),
			Stream.<Expr>of(new ConstantElement(compiler, operands.size())),
			operands.stream()
		).flatMap(s -> s).toList();
	}
}
