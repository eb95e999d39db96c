/*
 * Pairs the source text of a parse-tree node with the expression it names; it has no operands, and
 * collectAddresses returns null rather than an empty array.
 */
package unnamed;

import org.antlr.v4.runtime.tree.ParseTree;

/** 構文要素のテキストと対象要素を保持する. */
public class NamedElement extends Expr {
	private String text;
	private Expr target;

	public NamedElement(ProgramCompiler compiler, ParseTree tree, Expr target) {
		super(compiler);
		this.text = tree.getText();
		this.target = target;
	}

	public String getText() {
		return text;
	}

	public Expr getTarget() {
		return target;
	}

	@Override
	public int getOperandCount() {
		return 0;
	}

	@Override
	public int[] collectAddresses(CompileContext context) {
		return null;
	}
}
