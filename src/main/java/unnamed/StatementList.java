/*
 * The statements of one list in source order. Only control blocks are kept: each one takes over
 * the jumps still waiting in the block before it, so the last block holds what the whole list
 * leaves unresolved, and the list's guard is that block's group.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** 文の並び. */
public class StatementList extends GuardedElement {
	private List<ControlBlock> statements = new ArrayList<>();
	private ControlBlock last;

	public StatementList(ProgramCompiler compiler) {
		super(compiler);
	}

	public void addStatement(ControlBlock block) {
		statements.add(block);
	}

	/** Sets the block that ends the list; null when the list has none. */
	public void setLast(ControlBlock block) {
		last = block;
		if (block != null) {
			setGuard(block.getGuard());
			block.getGuards().forEach(this::addGuard);
		}
	}

	@Override
	public boolean chain(Expr next) {
		return last != null && last.chain(next);
	}
}
