/*
 * Collects coils by role (level, opening anchor, closing anchor, reset) and moves them between
 * groups through absorb, which drains the source lists. evaluate then attaches the level coils,
 * and the reset coils when asked, to the root owner of a binding. The nested groups either switch
 * opening coils to level handling or add one coil of their role on construction.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** 命令のガード指定を集約してコイルを配線する. */
public class ActionGroup extends Expr {
	List<Coil> activeItems = new ArrayList<>();	// レベルコイル用処理
	List<Coil> openingItems = new ArrayList<>();	// 開始アンカー用処理
	List<Coil> closingItems = new ArrayList<>();	// 終了アンカー用処理
	List<Coil> resetItems = new ArrayList<>();	// リセット処理
	private Expr target;	// ガード対象位置

	public ActionGroup(ProgramCompiler compiler) {
		super(compiler);
	}

	// rankの伝播
	public Expr propagateRank(Expr e0) {
		// Only lowers rank, never raises it; a null e0 passes through.
		if (e0 != null) e0.rank = Math.min(e0.rank, rank);
		return e0;
	}

	public void setTarget(Expr e) {
		target = e;
	}

	public Expr getTarget() {
		return target;
	}

	@Override
	public ActionGroup getGuard() {
		return this;
	}

	/** コイル処理を取り込む. */
	public void absorb(Coil coil, Expr... args) {
		// Each coil list is drained from its source after copying, so a coil ends up owned by
		// exactly one group.
		if (coil != null) activeItems.add(coil);
		// 指定要素からコイル追加処理を吸い上げ
		for (Expr e : args) {
			if (e == null) continue;
			// 引数がグループの場合
			ActionGroup childGroup = e.getGuard();
			if (childGroup != null) {
				activeItems.addAll(childGroup.activeItems);
				childGroup.activeItems.clear();
				resetItems.addAll(childGroup.resetItems);
				childGroup.resetItems.clear();
			}
			// 引数のguardを吸い上げる
			e.getGuards().stream()
				.peek(g -> openingItems.addAll(g.openingItems))
				.peek(g -> g.openingItems.clear())
				.peek(g -> closingItems.addAll(g.closingItems))
				.peek(g -> g.closingItems.clear())
				.peek(g -> resetItems.addAll(g.resetItems))
				.forEach(g -> g.resetItems.clear());
		}
	}

	@Override
	public boolean isSatisfied(Expr e1) {
		// Checks pass false for contextReset, so reset coils are never attached on this path.
		return evaluate(e1.getBinding(), false);
	}

	@Override
	public boolean isSatisfiedBy(Expr e1, Expr e2) {
		return evaluateCore(e1.getBinding(), e2.getBinding(), false);
	}

	/** ガード対象に各種コイル処理を配線. */
	public boolean evaluate(AbstractOperandBinding testOwner, boolean contextReset) {
		return evaluateCore(testOwner, testOwner, contextReset);
	}

	// 各種コイル処理の配線
	private boolean evaluateCore(AbstractOperandBinding testOwner, AbstractOperandBinding actionOwner, boolean contextReset) {
		// A null testOwner attaches nothing and just reports whether level coils are still
		// pending.
		if (testOwner != null) {
			// レベルコイル処理
			AbstractOperandBinding anchorBinding = testOwner.getRootOwner();
			for (Coil coil : activeItems) {
				coil.attach(anchorBinding);
				coil.attach(actionOwner == null ? null : actionOwner.getRootOwner());
			}
			activeItems.clear();
			// リセット処理
			if (contextReset) {
				// Reset coils are attached only when the caller asks for a context reset, to the
				// same anchor as the level coils.
				resetItems.forEach(coil -> coil.attach(anchorBinding));
				resetItems.clear();
			}
		}
		// 未配線のレベルコイルが残っていないかを返す
		return activeItems.isEmpty();
	}

	@Override
	public int getOperandCount() {
		return 0;
	}

	@Override
	public int[] collectAddresses(CompileContext context) {
		return new int[0];
	}

	/** 取り込み時に開始アンカー用処理をレベルコイル用処理に移すグループ. */
	public static class DeferredGroup extends ActionGroup {
		public DeferredGroup(ProgramCompiler compiler) {
			super(compiler);
		}

		@Override
		public void absorb(Coil coil, Expr... args) {
			super.absorb(coil, args);
			// Opening coils absorbed here are treated as level coils, so the next evaluate
			// attaches them.
			activeItems.addAll(openingItems);
			openingItems.clear();
		}
	}

	/** 生成時にコイルを追加するグループ. */
	private static abstract class AnchoredGroup extends ActionGroup {
		public AnchoredGroup(ProgramCompiler compiler) {
			// A new Coil is added to the compiler here. Subclasses then cast getBinding() to Coil,
			// so that binding must be a Coil or construction fails.
			super(compiler);

			// コイル出力ターゲット追加
			compiler.addInstruction(new Coil(compiler));
		}
	}

	/** 開始アンカー用のコイルを持つグループ. */
	public static class OpeningGroup extends AnchoredGroup {
		public OpeningGroup(ProgramCompiler compiler) {
			super(compiler);
			openingItems.add((Coil)getBinding());
		}
	}

	/** 終了アンカー用のコイルを持つグループ. */
	public static class ClosingGroup extends AnchoredGroup {
		public ClosingGroup(ProgramCompiler compiler) {
			super(compiler);
			closingItems.add((Coil)getBinding());
		}
	}

	/** リセット用のコイルを持つグループ. */
	public static class ResetGroup extends AnchoredGroup {
		public ResetGroup(ProgramCompiler compiler) {
			super(compiler);
			resetItems.add((Coil)getBinding());
		}
	}
}
