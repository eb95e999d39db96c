/*
 * Static helpers for ladder programs that clear dirty flags, walk rung instructions to visit,
 * clear or refresh tag data, and make undoable edits to rungs and cells. Cells are addressed by
 * rung and column on a DefaultProgramFactory. Most edits build an undo edit, apply it, and add it
 * to UndoHistory only when apply succeeds, so a failed edit leaves no history entry. editElements
 * combines replaceElement and editInstructionAt over a whole selection and then records the
 * touched rungs as one RungsUndoEdit.
 */
package unnamed;

import com.renlalio.apps.pac.undoedits.RungSelection;
import com.renlalio.apps.pac.undoedits.RungsUndoEdit;
import com.renlalio.apps.pac.undoedits.ElementUndoEdit;
import com.renlalio.apps.pac.util.LadderElementUtil;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.udi.UDIDataManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class LadderRungOps {
	/**
	 * Clears the dirty flags for the given program.
	 * 
	 * @param transferFlags if true, clears the transfer & monitor flags, otherwise clears the save flag.
	 */
	public static void clearDirtyFlags(AdcRllProgram prog, boolean transferFlags) {
		// Every rung is cast to EditableRung, so a rung of another type throws ClassCastException
		// here.
		for (AdcRllRung r : prog.getRungs()) {
			com.renlalio.common.model.rll.EditableRung er = (com.renlalio.common.model.rll.EditableRung) r;
			// The two modes clear disjoint flags: a transfer clear leaves the save flag set, and a
			// save clear leaves the transfer and monitor flags set.
			if (transferFlags) {
				er.setTransferDirty(false);
				er.setMonitorDirty(false);
			}
			else {
				er.setSaveDirty(false);
			}
		}
	}

	/**
	 * Clears the dirty flags for all programs in the project.
	 * 
	 * @param transferFlags if true, clears the transfer & monitor flags, otherwise clears the save flag.
	 */
	public static void clearProjectDirtyFlags(AdcProject prj, boolean transferFlags) {
		// Each task fires fireDirtyStateChanged even when it has no program, so listeners refresh
		// for every task.
		Iterator iTasks = prj.getTasks().iterator();
		while (iTasks.hasNext()) {
			AdcTask adcTask = (AdcTask) iTasks.next();
			if (adcTask.getProgram() != null) {
				clearDirtyFlags(adcTask.getProgram(), transferFlags);
			}
			adcTask.fireDirtyStateChanged();
		}
		// UDI definition programs are cleared the same way, but no dirty-state event is fired for
		// them.
		UDIDataManager.getInstance().getUDIDefs().stream()
			.map(ProgramSource::getProgram)
			.filter(p -> p != null)
			.forEach(p -> clearDirtyFlags(p, transferFlags));
	}

	/**
	 * Iterates through the instructions in a list of rungs, and visits each one of them in the given visitor.
	 */
	public static void visitInstructions(Vector<?> rungs, TagDictionary visitor) {
		// Null cells and elements without an instruction are skipped; each instruction is handed
		// to TagTypes.visitInstruction with the same visitor.
		Iterator iRungs = rungs.iterator();
		while (iRungs.hasNext()) {
			AdcRllRung r = (AdcRllRung) iRungs.next();
			List<AdcRllElement> elms = r.getElements();
			for (AdcRllElement elm : elms) {
				AdcInstruction instr = ((elm == null) ? null : elm.getInstruction());
				if (instr != null) {
					TagTypes.visitInstruction(instr, visitor);
				}
			}
		}
	}

	/**
	 * Iterates through the instructions in a list of rungs, and clears any tag flags.
	 */
	public static void clearInstructionFlags(List<? extends AdcRllRung> rungs) {
		// Same walk as visitInstructions, but each instruction's tag flags are cleared instead of
		// visited.
		Iterator iRungs = rungs.iterator();
		while (iRungs.hasNext()) {
			AdcRllRung r = (AdcRllRung) iRungs.next();
			List<AdcRllElement> elms = r.getElements();
			for (AdcRllElement elm : elms) {
				AdcInstruction instr = ((elm == null) ? null : elm.getInstruction());
				if (instr != null) {
					TagTypes.clearTagFlags(instr);
				}
			}
		}
	}

	/**
	 * Iterates through the instructions in a list of rungs, and refreshes their tag type.
	 */
	public static void refreshInstructions(List<? extends AdcRllRung> rungs) {
		// Same walk again, with TagTypes.refreshTagType applied to each instruction.
		Iterator iRungs = rungs.iterator();
		while (iRungs.hasNext()) {
			AdcRllRung r = (AdcRllRung) iRungs.next();
			List<AdcRllElement> elms = r.getElements();
			for (AdcRllElement elm : elms) {
				AdcInstruction instr = ((elm == null) ? null : elm.getInstruction());
				if (instr != null) {
					TagTypes.refreshTagType(instr);
				}
			}
		}
	}

	/**
	 * Visits the instructions in a routine's program in the given visitor.
	 */
	public static void visitRoutineInstructions(com.renlalio.common.model.Routine prog, TagDictionary visitor) {
		TagTypes.visitRoutine(prog, visitor);
	}
	
	/**
	 * Updates the given routines from the system tag dictionary.
	 */
	public static void updateRoutines(Collection<com.renlalio.common.model.Routine> routines) {
		// The dictionary is fetched once and shared by every routine in the collection.
		TagNameDictionary dict = AdcSystem.getTagNameDictionary();
		routines.forEach(r -> TagTypes.updateRoutine(r, (Map) dict));
	}

	/**
	 * Refreshes the given routines against the system tag dictionary.
	 */
	public static void refreshRoutines(Collection<com.renlalio.common.model.Routine> routines) {
		TagNameDictionary dict = AdcSystem.getTagNameDictionary();
		routines.forEach(r -> TagTypes.refreshRoutine(r, dict));
	}

	/**
	 * Returns the last used position in a series of rungs, or the default position if none is used.
	 */
	public static int getLastProgrammedPosition(Vector<? extends AdcRllRung> rungs) {
		// Starting at 0 means only positive positions count: rungs reporting 3, 0 and 5 give 5,
		// while an empty vector or all non-positive positions give the default rung length.
		int highPos = 0;
		Iterator iRungs = rungs.iterator();
		while (iRungs.hasNext()) {
			AdcRllRung r = (AdcRllRung) iRungs.next();
			int pos = r.getLastProgrammedElementPosition();
			if (pos > highPos) {
				highPos = pos;
			}
		}
		return ((highPos <= 0) ? com.renlalio.apps.util.AppDefaults.getDefaultRungLength() : highPos);
	}

	/**
	 * Returns true if a terminal instruction precedes the given position in the rung.
	 */
	public static boolean hasTerminalBefore(AdcRllRung rung, int pos) {
		// Scans from column pos-1 down to 0, skipping empty cells; for pos 0 the loop never runs
		// and the result is false.
		int iEnd = pos - 1;
		while (iEnd >= 0) {
			AdcRllElement elm = rung.getElement(iEnd);
			if ((elm != null) && elm.isTerminalInstruction()) {
				return true;
			}
			--iEnd;
		}
		return false;
	}

	/**
	 * Displays an error message when the maximum number of rungs is about to be exceeded.
	 */
	public static void showRungLimitError(com.renlalio.apps.pac.editor.ladder.LadderPanel lp) {
		String msg = "The number of resulting rungs exceeds the maximum of "
				+ com.renlalio.common.model.rll.DefaultProgramFactory.MAX_RUNGS;
		JOptionPane.showMessageDialog(lp, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Removes the indicated rungs from the provided program.
	 * 
	 * @param rungIndices the indices of the rungs to remove
	 * @return true if the rungs were removed, false otherwise
	 */
	public static boolean removeRungs(com.renlalio.common.model.rll.DefaultProgramFactory prog, Set<Integer> rungIndices) {
		// Wraps the indices in a RungSelection and delegates to the selection overload.
		return removeRungs(prog, new RungSelection(prog, rungIndices));
	}
	
	/**
	 * Removes the indicated rungs from the provided program.
	 * 
	 * @param rungs the rungs to remove
	 * @return true if the rungs were removed, false otherwise
	 */
	public static boolean removeRungs(com.renlalio.common.model.rll.DefaultProgramFactory prog, List<com.renlalio.common.model.rll.EditableRung> rungs) {
		return removeRungs(prog, new RungSelection(prog, rungs));
	}
	
	/**
	 * Removes the indicated rungs from the provided program.
	 * 
	 * @param sel the selection of rungs to remove
	 * @return true if the rungs were removed, false otherwise
	 */
	public static boolean removeRungs(com.renlalio.common.model.rll.DefaultProgramFactory prog, RungSelection sel) {
		// An insignificant selection counts as success with nothing changed and nothing added to
		// history.
		if (!sel.isSignificant()) {
			return true;
		}
		List rungs = sel.getRungs();
		// Each rung's index is reduced by the number of rungs handled before it; rungs at 4, 5 and
		// 9 in list order give 4, 4 and 7. The sorted set's first and last values, minus one, then
		// bound the RungRangeUndoEdit.
		TreeSet indices = new TreeSet();
		int off = 0;
		Iterator i = rungs.iterator();
		while (i.hasNext()) {
			com.renlalio.common.model.rll.EditableRung r = (com.renlalio.common.model.rll.EditableRung) i.next();
			indices.add(prog.indexOfRung(r) - off++);
		}
		// The range edit is built only after the selection has been applied and recorded, and true
		// is returned only if both apply.
		if (sel.execute()) {
			com.renlalio.apps.undo.UndoManager.addEdit(sel);
			com.renlalio.apps.undo.UndoEdit red = new com.renlalio.apps.pac.undoedits.RungRangeUndoEdit(prog,
					((Integer) indices.first()).intValue() - 1, ((Integer) indices.last()).intValue() - 1);
			if (red.execute()) {
				com.renlalio.apps.undo.UndoManager.addEdit(red);
				return true;
			}
		}
		return false;
	}

	/**
	 * Causes a change to selected elements in a program. Can also update the wiring around the selected elements.
	 *
	 * @param prog  the program to edit
	 * @param cells the selected cells as rung/column pairs
	 * @param rem   set to true to always update the surrounding wiring
	 * @return true if there was a change to the program
	 */
	public static boolean editElements(com.renlalio.common.model.rll.DefaultProgramFactory prog, Collection<int[]> cells, boolean rem) {
		// Orders cells by rung, then column, both descending, so (2,4), (2,0), (5,2) iterate as
		// (5,2), (2,4), (2,0). Equal pairs compare as 0, which drops duplicate arrays and lets
		// contains match by value rather than identity.
		Comparator<int[]> order = (c1, c2) ->
				c1[0] != c2[0] ? c2[0] - c1[0] : (c1[1] != c2[1] ? c2[1] - c1[1] : 0);
		Set<int[]> posSet = new TreeSet<>(order);
		// An instruction's own cell, in whichever column, stands for the cell before it, which
		// handles it as col+1; such a cell is processed even when its column is odd.
		Set<int[]> instLeads = new TreeSet<>(order);
		for (int[] c : cells) {
			if (prog.getInstruction(c[0], c[1]) != null) {
				instLeads.add(new int[] { c[0], c[1] - 1 });
			}
			else {
				posSet.add(c);
			}
		}
		posSet.addAll(instLeads);
		// if none of the selected cells holds an instruction, automatically apply changes to the surrounding wiring
		boolean down = (rem || cells.stream()
				.map(s -> prog.getElement(s[0], s[1]))
				.noneMatch(e -> e != null && e.isInstructionElement()));
		boolean editedRun = false;
		for (int[] pos : posSet) {
			int rung = pos[0], col = pos[1];
			// Only even columns, and the cells before selected instructions, are processed in both
			// passes; the column to the right of each is handled as col+1.
			if (col % 2 != 0 && !instLeads.contains(pos)) {
				continue;
			}
			AdcRllElement el;
			// A non-null cell is rebuilt from its link mask with bit 2 always cleared. Bit 1 is
			// kept only if the cell above has a bottom link, bit 4 only if the cell below has a
			// top link, and bit 8 only if the left cell has a right link. Example: mask 15 with
			// only the cell above linked gives 15&~2=13, then &~4=9, then &~8=1.
			if (down && ((el = prog.getElement(rung, col)) != null)) {
				int oldSub = el.getSubType();
				int newSub = LadderElementUtil.toLinkMask(oldSub) & ~2;
				if (!LadderElementUtil.hasBottomLink(prog.getElement(rung - 1, col))) {
					newSub &= ~1;
				}
				if (!LadderElementUtil.hasTopLink(prog.getElement(rung + 1, col))) {
					newSub &= ~4;
				}
				if (!LadderElementUtil.hasRightLink(prog.getElement(rung, col - 1))) {
					newSub &= ~8;
				}
				int fin = LadderElementUtil.toSubType(newSub);
				// The function returns -1 when the sub type is unchanged, so replaceElement leaves
				// the cell alone.
				editedRun |= replaceElement(prog, rung, col, e -> fin != oldSub ? fin : -1);
			}
			int oldConnCol = col + 1;
			// Returns false when col+1 holds no instruction, so empty connector cells add nothing
			// here.
			editedRun |= editInstructionAt(prog, rung, oldConnCol);
			if (down) {
				// rightI is read after the instruction edit, so col+1 is cleared only if it is
				// still occupied; col+2 then gains link 8.
				AdcRllElement rightI = prog.getElement(rung, oldConnCol);
				editedRun |= replaceElement(prog, rung, oldConnCol, e -> rightI != null ? 0 : -1);
				editedRun |= replaceElement(prog, rung, col + 2, e -> LadderElementUtil.addLink(e, 8));
			}
		}
		if (down) {
			// This second pass runs after every cell has been through the first pass, so it sees
			// the updated neighbours.
			for (int[] pos : posSet) {
				int rung = pos[0], col = pos[1];
				if (col % 2 != 0 && !instLeads.contains(pos)) {
					continue;
				}
				AdcRllElement curElem = prog.getElement(rung, col);
				int subType = curElem == null ? 0 : curElem.getSubType();
				// Sub type 17 walks upward, 18 walks downward, and any other value leaves the cell
				// untouched.
				Boolean suc = subType == 17 ? Boolean.TRUE : (subType == 18 ? Boolean.FALSE : null);
				if (suc != null) {
					editedRun |= replaceElement(prog, rung, col, e -> 0);
					int rc = rung;
					// Clears the consecutive selected cells of sub type 8 in the same column and
					// stops at the first unselected or different cell. Example: 17 at rung 6,
					// selected 8s at rungs 5 and 4, rung 3 unselected: rungs 6, 5 and 4 are
					// cleared and rung 3 gets link 4.
					do {
						rc = (suc.booleanValue() ? rc - 1 : rc + 1);
						if (!posSet.contains(new int[] { rc, col })) {
							break;
						}
						AdcRllElement runElem = prog.getElement(rc, col);
						if (runElem == null || runElem.getSubType() != 8) {
							break;
						}
						editedRun |= replaceElement(prog, rc, col, e -> 0);
					} while (true);
					// Copied into a final local so the lambda below can capture it.
					int fin = rc;
					editedRun |= replaceElement(prog, fin, col, e -> LadderElementUtil.addLink(e, suc.booleanValue() ? 4 : 1));
				}
			}
		}
		// Executed only when editedRun is true, and it covers each distinct rung touched
		// by the selection once.
		if (editedRun) {
			com.renlalio.apps.undo.UndoManager.addEdit(new RungsUndoEdit(prog,
					posSet.stream()
							.map(p -> prog.getRung(p[0]))
							.distinct()
							.collect(Collectors.toList())) {
			});
		}
		return editedRun;
	}
	
	/**
	 * Replaces the element at the given cell with one of the sub type returned by the function; a negative result
	 * leaves the cell as is, zero clears it.
	 */
	public static boolean replaceElement(com.renlalio.common.model.rll.DefaultProgramFactory rung, int row, int col, Function<AdcRllElement, Integer> newElem) {
		// The function receives the current element, which may be null. Only a non-negative result
		// that differs from the current sub type makes a change; for example, a result of 5 over
		// an element already at 5 returns false.
		AdcRllElement curElem = rung.getElement(row, col);
		int fin = newElem.apply(curElem);
		if (fin >= 0 && (curElem == null || fin != curElem.getSubType())) {
			AdcRllElement finElem = (fin == 0 ? null : new AdcRllElement(1, fin, null));
			// The undo action restores the original element object, or null if the cell was empty.
			com.renlalio.apps.undo.UndoManager.addActionEdit(() -> rung.setElement(row, col, finElem), () -> rung.setElement(row, col, curElem));
			return true;
		}
		return false;
	}
	
	/**
	 * Edits the instruction at the given cell; for a terminal instruction the element before it is relinked as well.
	 */
	public static boolean editInstructionAt(com.renlalio.common.model.rll.DefaultProgramFactory prog, int rung, int col, int...tags) {
		AdcInstruction inst = prog.getInstruction(rung, col);
		if (inst == null) {
			return false;
		}
		// Terminal instructions pass 0 as the edit's sub type and all others pass 7.
		int endc = inst.isTerminal() ? 0 : 7;
		com.renlalio.apps.undo.UndoEdit red = new ElementUndoEdit(prog, rung, col, endc, tags);
		if (red.execute()) {
			com.renlalio.apps.undo.UndoManager.addEdit(red);
			if (inst.isTerminal()) {
				// After a terminal edit, the cell at col-1 is relinked only when
				// getRightLinkSubType gives a non-negative value.
				int setLink = LadderElementUtil.getRightLinkSubType(prog, rung, col - 1);
				if (setLink >= 0) {
					com.renlalio.apps.undo.UndoEdit ref = new ElementUndoEdit(prog, rung, col - 1, setLink);
					if (!ref.execute()) {
						return false;
					}
					com.renlalio.apps.undo.UndoManager.addEdit(ref);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Applies an ElementUndoEdit with sub type 0 and the given tags at the cell, and records it
	 * only on success.
	 */
	public static boolean insertElementAt(com.renlalio.common.model.rll.DefaultProgramFactory prog, int rung, int col, int...tags) {
		com.renlalio.apps.undo.UndoEdit red = new ElementUndoEdit(prog, rung, col, 0, tags);
		if (red.execute()) {
			com.renlalio.apps.undo.UndoManager.addEdit(red);
			return true;
		}
		return false;
	}
	
	/**
	 * Adds an element to the left of an existing element.
	 */
	public static boolean addLeftElement(com.renlalio.common.model.rll.DefaultProgramFactory prog, int rung, int col) {
		// A negative sub type means no element can be added on this side, so nothing is applied.
		int pos = LadderElementUtil.getLeftLinkSubType(prog, rung, col);
		if (pos >= 0) {
			com.renlalio.apps.undo.UndoEdit red = new ElementUndoEdit(prog, rung, col, pos);
			if (red.execute()) {
				com.renlalio.apps.undo.UndoManager.addEdit(red);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds an element to the right of an existing element.
	 */
	public static boolean addRightElement(com.renlalio.common.model.rll.DefaultProgramFactory prog, int rung, int col) {
		// Same pattern as addLeftElement, using the right-link sub type.
		int pos = LadderElementUtil.getRightLinkSubType(prog, rung, col);
		if (pos >= 0) {
			com.renlalio.apps.undo.UndoEdit red = new ElementUndoEdit(prog, rung, col, pos);
			if (red.execute()) {
				com.renlalio.apps.undo.UndoManager.addEdit(red);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Inserts an element at a particular column position in a rung of the program.
	 */
	public static boolean insertAtColumn(com.renlalio.common.model.rll.DefaultProgramFactory prog, int rung, int pos, int...tags) {
		AdcRllRung r = prog.getRung(rung);
		// pos must lie in 0..getMaxColumn with no terminal before it. The insert sub type must
		// then be strictly positive; a result of 0 is rejected here, unlike the >= 0 checks in
		// addLeftElement and addRightElement.
		if (pos >= 0 && pos <= AdcSystem.getMaxColumn() && !hasTerminalBefore(r, pos)) {
			int i = LadderElementUtil.getColumnInsertSubType(prog, rung, pos);

			if (i > 0) {
				com.renlalio.apps.undo.UndoEdit red = new ElementUndoEdit(prog, rung, pos, i, tags);

				if (red.execute()) {
					com.renlalio.apps.undo.UndoManager.addEdit(red);

					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Refuses to insert after a terminal instruction, then applies and records the edit only when
	 * getInsertBeforeSubType gives a positive sub type.
	 */
	public static boolean insertBefore(com.renlalio.common.model.rll.DefaultProgramFactory prog, int rung, int pos, int...tags) {
		if (hasTerminalBefore(prog.getRung(rung), pos)) {
			return false;
		}

		int i = LadderElementUtil.getInsertBeforeSubType(prog, rung, pos);

		if (i > 0) {
			com.renlalio.apps.undo.UndoEdit red = new ElementUndoEdit(prog, rung, pos, i, tags);

			if (red.execute()) {
				com.renlalio.apps.undo.UndoManager.addEdit(red);

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Refuses to place anything after a terminal instruction. When the cell already has sub type 7
	 * it returns false, so repeated calls add no redundant undo entries.
	 */
	public static boolean setConnector(com.renlalio.common.model.rll.DefaultProgramFactory prog, int rung, int col) {
		AdcRllRung myRung = prog.getRung(rung);
		if (hasTerminalBefore(myRung, col)) {
			return false;
		}
		AdcRllElement curElem = myRung.getElement(col);
		if (curElem != null && curElem.getSubType() == 7) {
			return false;
		}
		com.renlalio.apps.undo.UndoEdit red = new ElementUndoEdit(prog, rung, col, 7);

		if (red.execute()) {
			com.renlalio.apps.undo.UndoManager.addEdit(red);

			return true;
		}
		return false;
	}
	
}
