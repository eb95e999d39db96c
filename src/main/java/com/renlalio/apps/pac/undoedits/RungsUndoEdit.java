/*
 * Marks, in the undo history, the rungs that an edit of their cells touched: in either direction
 * the rungs are marked dirty and the program's rungs are numbered again, since changed wires may
 * join or part rows.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.EditableRung;

import java.util.ArrayList;
import java.util.List;

public class RungsUndoEdit extends UndoEditBase {

	private final AdcRllProgram program;
	private final List<AdcRllRung> rungs;

	public RungsUndoEdit(AdcRllProgram program, List<? extends AdcRllRung> rungs) {
		this.program = program;
		this.rungs = new ArrayList<>(rungs);
	}

	private void touch() {
		rungs.stream().filter(r -> r != null).forEach(r -> {
			EditableRung er = r;
			er.setSaveDirty(true);
			er.setTransferDirty(true);
			er.setMonitorDirty(true);
		});
		program.renumberRungs();
	}

	@Override
	public void redo() {
		touch();
		super.redo();
	}

	@Override
	public void undo() {
		touch();
		super.undo();
	}
}
