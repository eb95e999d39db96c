/*
 * One step of a structure path: the member name as written and the index that follows it, if any.
 */
package unnamed;

import org.antlr.v4.runtime.tree.ParseTree;

public class NamePart extends Expr {
	private String nameText;
	private Expr index;

	public NamePart(ProgramCompiler compiler, ParseTree name, Expr index) {
		super(compiler);
		this.nameText = name.getText();
		this.index = index;
	}

	public String getNameText() {
		return nameText;
	}

	public Expr getIndex() {
		return index;
	}
}
