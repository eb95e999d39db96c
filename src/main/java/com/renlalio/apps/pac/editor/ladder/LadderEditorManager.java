/*
 * Knows the ladder editors that are open and which of them is active: the one whose frame was
 * selected or whose grid was clicked last, whose program source is then the EditorSelection.
 * Actions that work on "the" ladder editor, such as Monitor in Data View, find its panel here;
 * Instruction Help gets the instruction of its selection.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.pac.action.HelpInstructionAction;
import com.renlalio.apps.ui.BaseAction;

import java.util.ArrayList;
import java.util.List;

public class LadderEditorManager {

	private static final LadderEditorManager instance = new LadderEditorManager();

	private final List<LadderEditorPanel> editors = new ArrayList<>();
	private LadderEditorPanel active;

	public static LadderEditorManager getInstance() {
		return instance;
	}

	public synchronized void register(LadderEditorPanel editor) {
		if (!editors.contains(editor)) {
			editors.add(editor);
		}
	}

	/**
	 * Forgets the editor; when it was the active one, none is active and the actions that follow
	 * the selection are disabled.
	 */
	public synchronized void unregister(LadderEditorPanel editor) {
		editors.remove(editor);
		if (active == editor) {
			active = null;
			BaseAction.selectionChanged(false);
			HelpInstructionAction.getInstance().setContextObject(null);
		}
	}

	/**
	 * Makes a registered editor the active one, and the actions that follow the selection follow
	 * its selection.
	 */
	public synchronized void activate(LadderEditorPanel editor) {
		if (editors.contains(editor)) {
			active = editor;
			EditorSelection.setCurrent(new EditorSelection(editor.getProgramSource()));
			BaseAction.selectionChanged(editor.hasSelection());
			HelpInstructionAction.getInstance().setContextObject(editor.getSelectedInstruction());
		}
	}

	/** The active editor, or null when none is. */
	public synchronized LadderEditorPanel getActiveEditor() {
		return active;
	}

	/**
	 * The ladder panel of the active editor, or null when none is active.
	 */
	public synchronized LadderPanel getActivePanel() {
		return (active == null) ? null : active.getLadderPanel();
	}
}
