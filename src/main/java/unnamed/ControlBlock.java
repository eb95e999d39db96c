/*
 * A statement's place in the control flow. Its action group holds the jumps still waiting for a
 * target: a jump added with parts goes forward, to whatever the block is chained to next, and takes
 * over the parts' waiting jumps; a jump added with a single part goes back to the block's own first
 * instruction, together with that part's waiting and CONTINUE jumps. EXIT, CONTINUE and RETURN are
 * blocks whose group emits their jump; a loop turns the EXIT jumps of its body into jumps to its
 * end. The blocks of a program are chained in source order, and what no block resolves is left in
 * the program's guard for the task that follows.
 */
package unnamed;

import java.util.stream.Stream;

/** 制御構造の区画. */
public class ControlBlock extends GuardedElement {
	private ActionGroup group;	// 飛び先待ちのジャンプ
	private Expr body;	// 区画の本体
	private int end;	// 区画の直後の命令位置

	public ControlBlock(ProgramCompiler compiler) {
		this(compiler, new ActionGroup(compiler));
	}

	ControlBlock(ProgramCompiler compiler, ActionGroup group) {
		super(compiler);
		this.group = group;
		// EXIT, CONTINUE and RETURN start with the jump their group has just emitted
		rank = Math.min(rank, group.rank);
		setGuard(group);
		addGuard(group);
		end = compiler.getInstructionCount();
	}

	/** Adds a forward jump, resolved when the block is chained, and the parts' waiting jumps. */
	public void add(Jump jump, Expr... parts) {
		group.absorb(jump, parts);
		end = compiler.getInstructionCount();
	}

	/** Adds a jump back to this block's start; part's waiting jumps and CONTINUEs go there too. */
	public void add(Jump jump, Expr part) {
		ActionGroup back = new ActionGroup.DeferredGroup(compiler);
		back.absorb(jump, part);
		back.isSatisfied(this);
		// EXIT and RETURN jumps, and what could not be attached, stay with this block
		takeOver(back);
	}

	/** Takes over the jumps still waiting in from. */
	void takeOver(ActionGroup from) {
		group.absorb(null, from);
		end = compiler.getInstructionCount();
	}

	public void setBody(Expr body) {
		this.body = body;
		end = compiler.getInstructionCount();
	}

	/** The body, whose waiting jumps the enclosing statement takes over at its end. */
	public Expr getEnd() {
		return body;
	}

	/** The block of a call statement: the call's own waiting jumps become the block's. */
	public ControlBlock wrap(Expr call) {
		body = call;
		group.absorb(null, call);
		end = compiler.getInstructionCount();
		return this;
	}

	/**
	 * Sends the waiting forward jumps to next's first instruction; false while some still wait. A
	 * block or list starts where it was made; any other statement, which may have emitted parts of
	 * itself before its node was made, follows this block and so starts where this block ends.
	 */
	@Override
	public boolean chain(Expr next) {
		return next != null && group.evaluate(compiler.instructionAt(next instanceof GuardedElement ? next.rank : end), false);
	}

	/** A loop: EXIT jumps from its body go to its end, like its own exit jump. */
	public static class Loop extends ControlBlock {
		public Loop(ProgramCompiler compiler) {
			super(compiler);
		}

		@Override
		public void add(Jump jump, Expr... parts) {
			// the statement before the loop only hands on its jumps
			if (Stream.of(parts).anyMatch(part -> part instanceof ControlBlock)) {
				super.add(jump, parts);
				return;
			}
			ActionGroup body = new ActionGroup(compiler);
			body.absorb(jump, parts);
			takeOver(body);
		}

		@Override
		void takeOver(ActionGroup from) {
			from.activeItems.addAll(from.closingItems);
			from.closingItems.clear();
			super.takeOver(from);
		}
	}

	/** RETURN: a jump to the end of the task. */
	public static class Return extends ControlBlock {
		public Return(ProgramCompiler compiler) {
			super(compiler, new ActionGroup.ResetGroup(compiler));
		}
	}

	/** EXIT: a jump to the end of the enclosing loop. */
	public static class Exit extends ControlBlock {
		public Exit(ProgramCompiler compiler) {
			super(compiler, new ActionGroup.ClosingGroup(compiler));
		}
	}

	/** CONTINUE: a jump to the next pass of the enclosing loop. */
	public static class Continue extends ControlBlock {
		public Continue(ProgramCompiler compiler) {
			super(compiler, new ActionGroup.OpeningGroup(compiler));
		}
	}

}
