/*
 * The arguments of one call in parameter order, as the argument compilers collect them; an
 * omitted argument is a null entry. It only carries them to the call and emits nothing itself.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ArgumentList extends Expr {
	private List<Expr> arguments = new ArrayList<>();

	public ArgumentList(ProgramCompiler compiler) {
		super(compiler);
	}

	public void add(Expr argument) {
		arguments.add(argument);
	}

	public List<Expr> getArguments() {
		return arguments;
	}
}
