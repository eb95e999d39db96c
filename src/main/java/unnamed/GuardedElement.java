/*
 * Wraps guard groups in an operand-free expression: the single guard decides the satisfaction
 * checks, while the separate list is what getGuards hands to ActionGroup.absorb.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** ガード指定を保持する擬似要素. */
public class GuardedElement extends Expr {
	private ActionGroup guard;	// 単独のguard指定
	/**
	 * Filled only through addGuard; getGuards returns this list object itself, not a copy.
	 */
	private List<ActionGroup> guards = new ArrayList<>();	// 複数のguard指定

	public GuardedElement(ProgramCompiler compiler) {
		super(compiler);
	}

	@Override
	public ActionGroup getGuard() {
		return guard;
	}

	public void setGuard(ActionGroup group) {
		this.guard = group; }

	@Override
	public List<ActionGroup> getGuards() {
		return guards;
	}

	public void addGuard(ActionGroup group) {
		guards.add(group);
	}

	/**
	 * With no single guard set, every check passes; otherwise the guard decides.
	 */
	@Override
	public boolean isSatisfied(Expr expr) {
		return guard == null || guard.isSatisfied(expr);
	}

	@Override
	public boolean isSatisfiedBy(Expr v1, Expr v2) {
		return guard == null || guard.isSatisfiedBy(v1,v2);
	}

	@Override
	public int getOperandCount() {
		return 0;
	}

	@Override
	public int[] collectAddresses(CompileContext settings) {
		return new int[0];
	}
}
