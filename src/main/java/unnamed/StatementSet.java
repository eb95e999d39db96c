/*
 * Several nodes that one assignment compiles to, such as the copies of a structure's members;
 * emitting the set emits each of them in order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class StatementSet extends Expr {
	private List<Expr> statements = new ArrayList<>();

	public StatementSet(ProgramCompiler compiler) {
		super(compiler);
	}

	public void add(Expr statement) {
		statements.add(statement);
	}

	@Override
	public Expr emit(Expr target) {
		statements.forEach(statement -> statement.bind(null));
		return this;
	}
}
