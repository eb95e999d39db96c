/*
 * A call that compiles to one instruction whose operands a function lays out from the node and
 * its receiver. The receiver follows the result type, as for every operand node, and a node named
 * by a function token takes the instruction's name from the instruction model its factory makes.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.Collections;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.TerminalNode;

public class GenericInst extends OperandNode {
	private String name;
	private BiFunction<Expr, Expr, Stream<Expr>> operands;
	private Supplier<AdcInstruction> factory;

	/**
	 * @param operands the operands, given the receiver
	 */
	public GenericInst(ProgramCompiler compiler, String name, int dataType, Function<Expr, Stream<Expr>> operands) {
		super(compiler, Collections.emptyList());
		this.name = name;
		this.dataType = dataType;
		this.operands = (call, output) -> operands.apply(output);
	}

	/**
	 * @param operands the operands, given this node and the receiver
	 * @param factory  the instruction model, which also names the instruction
	 */
	public GenericInst(ProgramCompiler compiler, TerminalNode node, int offset, int dataType,
			BiFunction<Expr, Expr, Stream<Expr>> operands, Supplier<AdcInstruction> factory) {
		super(compiler, node, offset, Collections.emptyList());
		this.name = factory.get().getInstructionName();
		this.dataType = dataType;
		this.operands = operands;
		this.factory = factory;
	}

	@Override
	public Expr emit(Expr left) {
		Expr output = resolveSelf(left);
		if (factory != null) {
			setInstruction(factory);
		}
		compiler.addInstruction(new Instruction2(compiler, name, operands.apply(this, output).toList()));
		return output;
	}
}
