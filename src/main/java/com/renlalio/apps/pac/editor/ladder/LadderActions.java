/*
 * The Ladder part of the ladder editor's right-click menu. Each item works on the active ladder
 * editor (LadderEditorManager) and its selection, changes the program through LadderRungOps and
 * gathers the change into one undo step: rungs are inserted and deleted, wires and connectors put
 * in and branches opened down at the selected cell, and the selected instruction edited in its
 * own editor; the Edit menu's Delete deletes the selection through deleteElements. Insert
 * Instruction puts a new instruction in the selected cell: a contact or a coil on the bit tag asked
 * for, CPY or DSTAT as their editors make them, or a call of one of the project's UDI definitions.
 * Monitor in Data View ends the menu.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.GridEditor;
import com.renlalio.apps.grid.GridSelection;
import com.renlalio.apps.grid.GridTable;
import com.renlalio.apps.pac.action.MonitorInDataViewAction;
import com.renlalio.apps.pac.editor.instruction.InstructionEditor;
import com.renlalio.apps.pac.util.LadderElementUtil;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.instruction.AdcInst_DSTAT;
import com.renlalio.common.model.instruction.AdcInst_NO;
import com.renlalio.common.model.instruction.AdcInst_OUT;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.tag.UDITagAssignment;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import unnamed.LadderRungOps;
import unnamed.ProgramException;
import unnamed.TagDictionary;
import unnamed.TagTypes;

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
		menu.add(insertInstructionMenu());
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

	private static JMenu insertInstructionMenu() {
		JMenu menu = new JMenu("Insert Instruction");
		menu.add(item("Normally Open Contact...", p -> insertOnBit(p, "Normally Open Contact", AdcInst_NO::new, false)));
		menu.add(item("Output Coil...", p -> insertOnBit(p, "Output Coil", AdcInst_OUT::new, true)));
		menu.add(item("CPY...", p -> insertEdited(p, new AdcInst_CPY())));
		menu.add(item("DSTAT...", p -> insertEdited(p, new AdcInst_DSTAT())));
		JMenu udis = new JMenu("UDI");
		for (UDIDefinition def : UDIDataManager.getInstance().getUDIDefs()) {
			udis.add(item(def.getName() + "...", p -> insertUdi(p, def)));
		}
		udis.setEnabled(udis.getItemCount() > 0);
		menu.add(udis);
		return menu;
	}

	/**
	 * The selected cell when a new instruction may go there: the program may be edited, the cell
	 * holds no instruction and none before it ends the rung; otherwise null.
	 */
	private static int[] freeCell(LadderPanel panel) {
		int[] cell = leadCell(panel);
		DefaultProgramFactory prog = panel.getProgram();
		AdcRllRung rung = (cell == null) ? null : prog.getRung(cell[0]);
		if (rung == null || !panel.getLadderModel().isMutable() || prog.getInstruction(cell[0], cell[1]) != null
				|| LadderRungOps.hasTerminalBefore(rung, cell[1])) {
			return null;
		}
		return cell;
	}

	/**
	 * Puts the instruction in the cell as one undoable edit.
	 */
	private static boolean place(LadderPanel panel, int[] cell, AdcInstruction inst) {
		DefaultProgramFactory prog = panel.getProgram();
		AdcRllElement before = prog.getElement(cell[0], cell[1]);
		AdcRllElement after = new AdcRllElement(inst);
		UndoManager.addActionEdit(() -> {
			prog.setElement(cell[0], cell[1], after);
			panel.update();
		}, () -> {
			prog.setElement(cell[0], cell[1], before);
			panel.update();
		});
		return true;
	}

	/**
	 * The tag named by the user, or null after saying why there is none.
	 */
	private static AdcAbstractTag askTag(LadderPanel panel, String title, String question, Predicate<AdcAbstractTag> fits, String misfit) {
		String name = JOptionPane.showInputDialog(panel, question, title, JOptionPane.QUESTION_MESSAGE);
		if (name == null || name.isBlank()) {
			return null;
		}
		AdcAbstractTag tag = panel.getGrid().getTagDictionary().get(name.trim());
		String problem = (tag == null) ? "Undefined tag '" + name.trim() + "'" : fits.test(tag) ? null : "'" + name.trim() + "' " + misfit;
		if (problem != null) {
			JOptionPane.showMessageDialog(panel, problem, title, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return tag;
	}

	/**
	 * A contact or a coil on the bit tag the user names; a coil's bit must be one the program can
	 * write.
	 */
	static boolean insertOnBit(LadderPanel panel, String title, Function<AdcDataOperand, AdcInstruction> make, boolean coil) {
		int[] cell = freeCell(panel);
		AdcAbstractTag tag = (cell == null) ? null : askTag(panel, title, "Bit tag:",
				t -> TagTypes.isBitType(t.getDataType()) && !(coil && TagTypes.isReadOnly(t)),
				coil ? "is not a bit the program can write" : "is not a bit tag");
		return tag != null && place(panel, cell, make.apply(new AdcDataOperand(tag)));
	}

	/**
	 * A new instruction as its editor makes it: accepting the editor puts it in the cell.
	 */
	static boolean insertEdited(LadderPanel panel, AdcInstruction inst) {
		int[] cell = freeCell(panel);
		GridTable grid = panel.getGrid();
		return cell != null && InstructionEditor.edit(new GridEditor() {
			@Override
			public Component getEditorParent() {
				return grid.getEditorParent();
			}

			@Override
			public TagDictionary getTagDictionary() {
				return grid.getTagDictionary();
			}

			@Override
			public boolean replaceInstruction(AdcInstruction original, AdcInstruction edited) {
				return place(panel, cell, edited);
			}
		}, inst);
	}

	/**
	 * A call of the UDI definition, named after it, with a tag asked for each parameter that takes
	 * one; a blank answer leaves the parameter unassigned.
	 */
	static boolean insertUdi(LadderPanel panel, UDIDefinition def) {
		int[] cell = freeCell(panel);
		if (cell == null) {
			return false;
		}
		AdcInst_UDI call = new AdcInst_UDI(def.getName());
		call.setUDIDefinition(def);
		for (ParamTag param : def.getAssignableParams()) {
			UDITagAssignment assignment = new UDITagAssignment();
			assignment.setParamTag(param);
			String name = JOptionPane.showInputDialog(panel, "Tag for " + param.getTagName() + " (blank: none):", def.getName(), JOptionPane.QUESTION_MESSAGE);
			if (name == null) {
				return false;
			}
			AdcAbstractTag tag = name.isBlank() ? null : panel.getGrid().getTagDictionary().get(name.trim());
			if (!name.isBlank() && tag == null) {
				JOptionPane.showMessageDialog(panel, "Undefined tag '" + name.trim() + "'", def.getName(), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			assignment.setAssignedTag(tag == null ? null : new AdcDataOperand(tag));
			call.getTagAssignments().add(assignment);
		}
		return place(panel, cell, call);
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
