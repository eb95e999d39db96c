/*
 * The index expressions written in one pair of brackets, column index first.
 */
package unnamed;

public class IndexList extends Expr {
	private Expr[] indexes;

	public IndexList(ProgramCompiler compiler, Expr... indexes) {
		super(compiler);
		this.indexes = indexes;
	}

	public Expr[] getIndexValues() {
		return indexes;
	}
}
