/*
 * Undoable fitting of the vertical wires of a range of rungs after rows were taken out between
 * them: for each rung from first to last (clamped to the program) a cell keeps its link down only
 * when the cell below links up, and the cell below keeps its link up only when the cell above
 * links down. Undo puts the old cells back.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.apps.pac.util.LadderElementUtil;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;

import java.util.ArrayList;
import java.util.List;

public class RungRangeUndoEdit extends UndoEditBase {

	private final AdcRllProgram program;
	private final int first;
	private final int last;
	/** The cells changed by redo: rung, column, old element. */
	private final List<Object[]> changed = new ArrayList<>();

	public RungRangeUndoEdit(AdcRllProgram program, int first, int last) {
		this.program = program;
		this.first = Math.max(first, 0);
		this.last = Math.min(last, program.sizeOfRungs() - 1);
	}

	@Override
	public void redo() {
		changed.clear();
		for (int row = first; row <= last; row++) {
			AdcRllRung above = program.getRung(row);
			AdcRllRung below = program.getRung(row + 1);
			int cols = Math.max(above.getElements().size(), below == null ? 0 : below.getElements().size());
			for (int col = 0; col < cols; col++) {
				AdcRllElement top = above.getElement(col);
				AdcRllElement bottom = (below == null) ? null : below.getElement(col);
				if (LadderElementUtil.hasBottomLink(top) && !LadderElementUtil.hasTopLink(bottom)) {
					refit(row, col, top, AdcRllElement.LINK_DOWN);
				}
				if (LadderElementUtil.hasTopLink(bottom) && !LadderElementUtil.hasBottomLink(top)) {
					refit(row + 1, col, bottom, AdcRllElement.LINK_UP);
				}
			}
		}
		super.redo();
	}

	private void refit(int row, int col, AdcRllElement e, int link) {
		if (!e.isControlElement()) {
			return;
		}
		int sub = LadderElementUtil.toSubType(e.getLinks() & ~link);
		changed.add(new Object[] { row, col, e });
		program.setElement(row, col, (sub == 0) ? null : new AdcRllElement(AdcRllElement.CONTROL, sub, null));
	}

	@Override
	public void undo() {
		for (int i = changed.size() - 1; i >= 0; i--) {
			Object[] c = changed.get(i);
			program.setElement((Integer) c[0], (Integer) c[1], (AdcRllElement) c[2]);
		}
		super.undo();
	}
}
