/*
 * A relational or equality comparison of two values. Emitting it adds one COMP instruction that
 * writes the result into a logic flag: the mode operand names the relation, as the CASE and FOR
 * compiles use it (1 not equal, 2 greater, 4 less). Inverting it only swaps the relation for its
 * opposite, so a negated condition costs no instruction.
 */
package unnamed;

import java.util.List;

import org.antlr.v4.runtime.tree.TerminalNode;

/** 比較演算. */
public class Comparison extends Expr implements Addressable {
	/** Relations in the order of their COMP mode numbers. */
	private static final List<String> RELATIONS = List.of("=", "<>", ">", ">=", "<", "<=");
	/** The opposite of each relation, by the same index. */
	private static final List<String> OPPOSITES = List.of("<>", "=", "<=", "<", ">=", ">");

	private String relation;
	private Expr left;
	private Expr right;

	public Comparison(ProgramCompiler compiler, TerminalNode operator, Expr left, Expr right) {
		super(compiler);
		this.relation = operator.getText();
		this.left = left;
		this.right = right;
		dataType = 14;
		// the comparison starts where its operands' instructions do
		rank = Math.min(rank, Math.min(left.rank, right.rank));
	}

	@Override
	public Expr invert() {
		relation = OPPOSITES.get(RELATIONS.indexOf(relation));
		return this;
	}

	@Override
	public List<String> checkErrors() {
		List<String> errors = super.checkErrors();
		if (!RELATIONS.contains(relation)) {
			errors.add("unknown comparison '" + relation + "'");
		} else if (!(left.isNumber() && right.isNumber()) && !(relation.equals("=") || relation.equals("<>"))) {
			errors.add("comparison '" + relation + "' needs numerical operands");
		}
		return errors;
	}

	@Override
	public Expr finish(Expr target) {
		LogicElement flag = target instanceof LogicElement logic && !logic.isConstant() ? logic : new LogicElement(compiler);
		compiler.addInstruction(new Instruction2(compiler, "COMP", List.of(
			new ConstantElement(compiler, RELATIONS.indexOf(relation)), left, right, flag)));
		return target == null || target == flag ? flag : flag.finish(target);
	}

	@Override
	public String toString() {
		return left + " " + relation + " " + right;
	}
}
