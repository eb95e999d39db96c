/*
 * A selection of rungs of a ladder program, as an undoable removal: redo takes the selected rungs
 * out of the program, undo puts them back at the rows they had. An empty selection is not
 * significant.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.EditableRung;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import unnamed.ProgramException;

public class RungSelection extends UndoEditBase {

	private final AdcRllProgram program;
	private final List<AdcRllRung> rungs = new ArrayList<>();
	/** The removed rungs by the row each had, filled by redo. */
	private final TreeMap<Integer, AdcRllRung> removed = new TreeMap<>();

	/**
	 * The rungs at the given rows, in row order; rows outside the program are left out.
	 */
	public RungSelection(AdcRllProgram program, Set<Integer> rows) {
		this.program = program;
		rows.stream().sorted().map(program::getRung).filter(r -> r != null).forEach(rungs::add);
	}

	/**
	 * The given rungs, in the order given; rungs that are not in the program are left out.
	 */
	public RungSelection(AdcRllProgram program, List<? extends EditableRung> selected) {
		this.program = program;
		selected.stream().map(r -> (AdcRllRung) r).filter(r -> program.indexOfRung(r) >= 0).forEach(rungs::add);
	}

	public List<AdcRllRung> getRungs() {
		return rungs;
	}

	@Override
	public boolean isSignificant() {
		return !rungs.isEmpty();
	}

	@Override
	public void redo() {
		removed.clear();
		rungs.forEach(r -> removed.put(program.indexOfRung(r), r));
		removed.descendingKeySet().forEach(program::removeRung);
		super.redo();
	}

	@Override
	public void undo() {
		removed.forEach((row, r) -> {
			try {
				program.insertRung(row, r);
			} catch (ProgramException e) {
				throw new IllegalStateException(e);
			}
		});
		super.undo();
	}
}
