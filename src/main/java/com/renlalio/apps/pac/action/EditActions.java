/*
 * The Edit part of the ladder editor's right-click menu: undo and redo of the last step of the
 * undo history, and delete of the selection of the active ladder editor (its rungs, or its cells
 * with the wiring around them fitted) as one undo step. The active editor is redrawn afterwards.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.editor.ladder.LadderActions;
import com.renlalio.apps.pac.editor.ladder.LadderEditorManager;
import com.renlalio.apps.pac.editor.ladder.LadderPanel;
import com.renlalio.apps.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

public class EditActions {

	private EditActions() {
	}

	/**
	 * The Edit menu, built anew for each right-click, so Undo and Redo are enabled as the history
	 * stands.
	 */
	public static JMenu getPopupAction() {
		JMenu menu = new JMenu("Edit");
		AbstractAction undo = item("Undo", UndoManager::undo);
		undo.setEnabled(UndoManager.canUndo());
		AbstractAction redo = item("Redo", UndoManager::redo);
		redo.setEnabled(UndoManager.canRedo());
		menu.add(undo);
		menu.add(redo);
		menu.addSeparator();
		menu.add(item("Delete", () -> {
			LadderPanel panel = LadderEditorManager.getInstance().getActivePanel();
			if (panel != null) {
				UndoManager.beginCompound();
				boolean changed = false;
				try {
					changed = LadderActions.deleteElements(panel);
				} finally {
					UndoManager.endCompound(changed);
				}
			}
		}));
		return menu;
	}

	/**
	 * An item that runs the job, then redraws the active ladder editor.
	 */
	private static AbstractAction item(String name, Runnable job) {
		return new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				job.run();
				LadderPanel panel = LadderEditorManager.getInstance().getActivePanel();
				if (panel != null) {
					panel.update();
				}
			}
		};
	}
}
