/*
 * The Ladder part of the ladder editor's right-click menu. Each item works on the active ladder
 * editor (LadderEditorManager) and its selection, changes the program through LadderRungOps and
 * gathers the change into one undo step: rungs are inserted and deleted, wires and connectors put
 * in and branches opened down at the selected cell, and the selected instruction edited in its
 * own editor; the Edit menu's Delete deletes the selection through deleteElements. Monitor in
 * Data View ends the menu.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.GridSelection;
import com.renlalio.apps.pac.action.MonitorInDataViewAction;
import com.renlalio.apps.pac.editor.instruction.InstructionEditor;
import com.renlalio.apps.pac.util.LadderElementUtil;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;

import java.awt.event.ActionEvent;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import unnamed.LadderRungOps;
import unnamed.ProgramException;

public class LadderActions {

	private LadderActions() {
	}

	/**
	 * The Ladder menu, built anew for each right-click.
	 */
	public static JMenu getPopupAction() {
		JMenu menu = new JMenu("Ladder");
		menu.add(item("Insert Rung", LadderActions::insertRung));
		menu.add(item("Delete Rungs", LadderActions::deleteRungs));
		menu.addSeparator();
		menu.add(item("Insert Wire", p -> cellEdit(p, (prog, c) -> LadderRungOps.insertAtColumn(prog, c[0], c[1]))));
		menu.add(item("Insert Connector", p -> cellEdit(p, (prog, c) -> LadderRungOps.setConnector(prog, c[0], c[1]))));
		menu.add(item("Open Branch Down", p -> cellEdit(p, LadderActions::openBranchDown)));
		menu.add(item("Edit Instruction...", LadderActions::editInstruction));
		menu.addSeparator();
		menu.add(MonitorInDataViewAction.getInstance());
		return menu;
	}

	private interface CellEdit {
		boolean apply(DefaultProgramFactory prog, int[] cell);
	}

	private static AbstractAction item(String name, Predicate<LadderPanel> job) {
		return new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				LadderPanel panel = LadderEditorManager.getInstance().getActivePanel();
				if (panel != null) {
					UndoManager.beginCompound();
					boolean changed = false;
					try {
						changed = job.test(panel);
					} finally {
						UndoManager.endCompound(changed);
					}
					panel.update();
				}
			}
		};
	}

	/**
	 * The selected cell (the lead of a cell selection) as rung and rung cell index (grid column
	 * less the rail), or null.
	 */
	private static int[] leadCell(LadderPanel panel) {
		GridSelection sel = panel.getGrid().getSelection();
		if (sel.isEmpty() || sel.isRowSelection() || sel.getLeadColumn() < 1) {
			return null;
		}
		return new int[] { sel.getLeadRow(), sel.getLeadColumn() - 1 };
	}

	private static boolean cellEdit(LadderPanel panel, CellEdit edit) {
		int[] cell = leadCell(panel);
		return cell != null && edit.apply(panel.getProgram(), cell);
	}

	/**
	 * Inserts an empty rung above the first selected row, or at the end when nothing is selected.
	 */
	static boolean insertRung(LadderPanel panel) {
		DefaultProgramFactory prog = panel.getProgram();
		GridSelection sel = panel.getGrid().getSelection();
		int row = sel.isEmpty() ? prog.getNumMonitoredRungs() : sel.getSelectedRows().first();
		AdcRllRung rung = new AdcRllRung();
		return UndoManager.addEdit(new com.renlalio.apps.pac.undoedits.UndoEditBase() {
			@Override
			public void redo() {
				try {
					prog.insertRung(row, rung);
				} catch (ProgramException e) {
					throw new javax.swing.undo.CannotRedoException();
				}
				super.redo();
			}

			@Override
			public void undo() {
				prog.removeRung(prog.indexOfRung(rung));
				super.undo();
			}
		});
	}

	static boolean deleteRungs(LadderPanel panel) {
		GridSelection sel = panel.getGrid().getSelection();
		boolean removed = !sel.isEmpty() && LadderRungOps.removeRungs(panel.getProgram(), sel.getSelectedRows());
		if (removed) {
			sel.clear();
		}
		return removed;
	}

	/**
	 * Links the cell down and the cell below it up, so a branch leaves the rung there.
	 */
	static boolean openBranchDown(DefaultProgramFactory prog, int[] cell) {
		if (prog.getRung(cell[0] + 1) == null) {
			return false;
		}
		boolean down = LadderRungOps.replaceElement(prog, cell[0], cell[1], e -> LadderElementUtil.addLink(e, AdcRllElement.LINK_DOWN));
		return LadderRungOps.replaceElement(prog, cell[0] + 1, cell[1], e -> LadderElementUtil.addLink(e, AdcRllElement.LINK_UP)) | down;
	}

	/**
	 * Deletes the selected rungs, or the selected cells with the wiring around them fitted.
	 */
	public static boolean deleteElements(LadderPanel panel) {
		GridSelection sel = panel.getGrid().getSelection();
		if (sel.isEmpty()) {
			return false;
		}
		if (sel.isRowSelection()) {
			return deleteRungs(panel);
		}
		return LadderRungOps.editElements(panel.getProgram(), sel.getSelectedCells(), true);
	}

	/**
	 * Opens the editor of the selected instruction; the grid puts an accepted edit in its cell.
	 */
	static boolean editInstruction(LadderPanel panel) {
		int[] cell = leadCell(panel);
		DefaultProgramFactory prog = panel.getProgram();
		AdcInstruction inst = (cell == null) ? null : prog.getInstruction(cell[0], cell[1]);
		if (inst == null) {
			return false;
		}
		return InstructionEditor.edit(panel.getGrid(), inst);
	}
}
