/*
 * Undoable change of one ladder cell: the cell becomes a control element of the given sub type,
 * with the links named by the tags added to it (0 and no tags empty the cell). Undo puts the
 * element back that was there before. A change that leaves the cell as it was is not significant.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.apps.pac.util.LadderElementUtil;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllProgram;

public class ElementUndoEdit extends UndoEditBase {

	private final AdcRllProgram program;
	private final int rung;
	private final int col;
	private final AdcRllElement oldElement;
	private final AdcRllElement newElement;

	public ElementUndoEdit(AdcRllProgram program, int rung, int col, int subType, int... tags) {
		this.program = program;
		this.rung = rung;
		this.col = col;
		this.oldElement = program.getElement(rung, col);
		int links = LadderElementUtil.toLinkMask(subType);
		for (int tag : tags) {
			links |= tag;
		}
		int newSub = (tags.length == 0) ? subType : LadderElementUtil.toSubType(links);
		this.newElement = (newSub == 0) ? null : new AdcRllElement(AdcRllElement.CONTROL, newSub, null);
	}

	@Override
	public boolean isSignificant() {
		if (program.getRung(rung) == null) {
			return false;
		}
		if (oldElement == null || oldElement.isEmpty()) {
			return newElement != null;
		}
		return newElement == null || !oldElement.isControlElement() || oldElement.getSubType() != newElement.getSubType();
	}

	@Override
	public void redo() {
		program.setElement(rung, col, newElement);
		super.redo();
	}

	@Override
	public void undo() {
		program.setElement(rung, col, oldElement);
		super.undo();
	}
}
