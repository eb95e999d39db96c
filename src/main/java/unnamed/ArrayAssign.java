/*
 * Copies arrays, or ranges of them, with the array copy instruction, or the bitwise copy one: one
 * instruction for each source and destination pair, an enabling true operand followed by the
 * call's arguments (source, destination, source start and end column, destination start column,
 * source start and end row, destination start row, overflow flag). The index ranges of the first
 * pair are checked like those of the array calls.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.antlr.v4.runtime.Token;

public class ArrayAssign extends ArrayParamNode {
	private List<Map.Entry<Expr, Expr>> pairs;
	private List<Spec> specs;
	private boolean bitwise;

	/**
	 * @param defaults positions of the source array, its start row, the destination array and its
	 *                 start row in the argument layout
	 */
	public ArrayAssign(ProgramCompiler compiler, Token start, List<Map.Entry<Expr, Expr>> pairs, List<Spec> specs,
			boolean bitwise, List<Object> defaults) {
		super(compiler, start, arguments(pairs.get(0), specs.get(0)), defaults);
		this.pairs = pairs;
		this.specs = specs;
		this.bitwise = bitwise;
	}

	private static List<Expr> arguments(Map.Entry<Expr, Expr> pair, Spec spec) {
		List<Expr> args = new ArrayList<>(List.of(pair.getKey(), pair.getValue()));
		Stream.of(spec.getOperand1(), spec.getOperand2(), spec.getOperand3(), spec.getLeft(), spec.getRight(),
			spec.getOther(), spec.getExtra()).forEach(args::add);
		return args;
	}

	@Override
	public Expr emit(Expr target) {
		String name = Instruction.getByCode(bitwise ? 110 : 124).getName();
		for (int i = 0; i < pairs.size(); i++) {
			List<Expr> operands = new ArrayList<>();
			operands.add(new LogicElement(compiler, true));
			arguments(pairs.get(i), specs.get(i)).forEach(a -> operands.add(a == null ? null : a.bind(null)));
			compiler.addInstruction(new Instruction2(compiler, name, operands));
		}
		return target;
	}

	/** The index arguments of one copy; absent optional ones are null. */
	public static class Spec {
		private Expr operand1, operand2, operand3;	// 元の開始列・終了列、先の開始列
		private Expr left, right, other;	// 元の開始行・終了行、先の開始行
		private Expr extra;	// 範囲外フラグ

		public Spec(Expr operand1, Expr operand2, Expr operand3, Expr left, Expr right, Expr other, Expr extra) {
			this.operand1 = operand1;
			this.operand2 = operand2;
			this.operand3 = operand3;
			this.left = left;
			this.right = right;
			this.other = other;
			this.extra = extra;
		}

		/** This spec with the values that the caller's spec gives taking precedence. */
		public Spec bind(Spec caller) {
			if (caller == null) {
				return this;
			}
			return new Spec(pick(caller.operand1, operand1), pick(caller.operand2, operand2), pick(caller.operand3, operand3),
				pick(caller.left, left), pick(caller.right, right), pick(caller.other, other), pick(caller.extra, extra));
		}

		private static Expr pick(Expr given, Expr own) {
			return given != null ? given : own;
		}

		public Expr getOperand1() { return operand1; }
		public Expr getOperand2() { return operand2; }
		public Expr getOperand3() { return operand3; }
		public Expr getLeft() { return left; }
		public Expr getRight() { return right; }
		public Expr getOther() { return other; }
		public Expr getExtra() { return extra; }
	}
}
