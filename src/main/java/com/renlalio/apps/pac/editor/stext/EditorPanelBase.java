/*
 * The strip across the top of a structured-text editor: the search buttons (bound to their actions
 * by the editor once it is shown), Go To Line, Commit, the comment switch and a notice that tells
 * of uncommitted or unsaved changes, the checker's messages and debugging. It hears the editor's
 * history (whether the text differs from the committed one), the checker's notices, the
 * scrolling, the connection and the debugger, and subclasses add what they show after the common
 * parts.
 */
package com.renlalio.apps.pac.editor.stext;

import com.renlalio.apps.pac.desktop.DesktopPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.fife.rsta.ui.GoToDialog;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;

import unnamed.CompileResult;
import unnamed.DebugController;
import unnamed.ResourceLoader;

@SuppressWarnings("serial")
public abstract class EditorPanelBase extends DesktopPanel
		implements EditHistory.HistoryListener, PropertyChangeListener, AdjustmentListener, DebugController.DebugStateListener {

	protected final SourceEditorPanel sourceEditor;
	protected final SourceTextArea sourceArea;
	/** Find, Replace, Docked Find and Docked Replace, in the order the editor binds them. */
	private final AbstractButton[] toolbarButtons = { new JButton(), new JButton(), new JButton(), new JButton() };
	private final JToggleButton commentButton = new JToggleButton("Comment", true);
	private final JLabel noticeLabel = new JLabel();
	private boolean debugging;

	EditorPanelBase(SourceEditorPanel sourceEditor) {
		this.sourceEditor = sourceEditor;
		this.sourceArea = sourceEditor.getEditor();

		for (AbstractButton button : toolbarButtons) {
			button.setFocusable(false);
			button.setHideActionText(true);
			add(button);
		}
		add(Box.createHorizontalStrut(5));

		KeyStroke goToKey = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK);
		AbstractAction goTo = sourceEditor.configureAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				openGoToDialog();
			}
		}, "Go To Line", new ImageIcon(ResourceLoader.getResourceUrl("apps/images/goto_line.png")), goToKey);
		addButton(goTo, goToKey);

		KeyStroke commitKey = KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
		AbstractAction commit = sourceEditor.configureAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				sourceEditor.commitChanges();
			}
		}, "Commit", new ImageIcon(ResourceLoader.getResourceUrl("apps/images/commit.png")), commitKey);
		addButton(commit, commitKey);

		commentButton.setFocusable(false);
		commentButton.addActionListener(e -> sourceEditor.updateCommentVisibility(commentButton.isSelected()));
		add(commentButton);
		add(Box.createHorizontalStrut(10));
		add(noticeLabel);

		initLayout();
	}

	/** Adds what a subclass shows after the common parts; called once by the constructor. */
	void initLayout() {
	}

	/** A button for the action, whose key works anywhere in the window. */
	private void addButton(AbstractAction action, KeyStroke key) {
		JButton button = new JButton(action);
		button.setFocusable(false);
		button.setHideActionText(true);
		button.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(key, key);
		button.getActionMap().put(key, action);
		add(button);
	}

	/**
	 * Asks for a line up to the text's last and moves the caret to its start; cancelling leaves the
	 * caret where it was.
	 */
	void openGoToDialog() {
		GoToDialog dialog = sourceEditor.getGoToDialog();
		if (dialog == null) {
			return;
		}
		dialog.setMaxLineNumberAllowed(sourceArea.getLineCount());
		dialog.setLocationRelativeTo(sourceArea);
		dialog.setVisible(true);
		int line = dialog.getLineNumber();
		if (line > 0) {
			sourceEditor.scrollToLine(line, 1);
		}
		sourceArea.requestFocusInWindow();
	}

	public AbstractButton[] getToolbarButtons() {
		return toolbarButtons;
	}

	public boolean hasUncommittedChanges() {
		return sourceArea.getEditHistory().isModified();
	}

	public boolean isCommentVisible() {
		return commentButton.isSelected();
	}

	/** True while the panel's monitor is running; a panel without a monitor never is. */
	public boolean isMonitoring() {
		return false;
	}

	void enableSampling() {
	}

	void disableSampling() {
	}

	/**
	 * Tells of debugging, uncommitted changes, commits not saved with the project yet, and the
	 * checker's messages (their count and the first one's line).
	 */
	public void refreshNotices() {
		StringBuilder text = new StringBuilder();
		if (debugging) {
			text.append("Debugging. ");
		}
		if (hasUncommittedChanges()) {
			text.append("Uncommitted changes. ");
		}
		if (!sourceArea.getEditHistory().isSaved()) {
			text.append("Not saved. ");
		}
		List<ParserNotice> notices = sourceArea.getParserNotices();
		if (!notices.isEmpty()) {
			text.append(notices.size()).append(notices.size() == 1 ? " error" : " errors")
					.append(", first at line ").append(notices.get(0).getLine() + 1).append(": ")
					.append(notices.get(0).getMessage());
			noticeLabel.setForeground(Color.RED.darker());
		} else {
			noticeLabel.setForeground(getForeground());
		}
		noticeLabel.setText(text.toString().trim());
	}

	/** After a commit the search panels close and the notices tell the new state. */
	public void onCommitted() {
		sourceEditor.hideSearchPanels();
		refreshNotices();
	}

	/**
	 * The source was changed from outside the editor: the text takes the change when it holds none
	 * of its own, and the comment banner follows.
	 */
	public void onStructureChanged() {
		sourceEditor.runAtomicEdit();
		sourceEditor.updateCommentVisibility(isCommentVisible());
		refreshNotices();
	}

	@Override
	public void historyChanged(EditHistory history) {
		refreshNotices();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (RSyntaxTextArea.PARSER_NOTICES_PROPERTY.equals(event.getPropertyName())) {
			refreshNotices();
		}
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
	}

	/**
	 * Debugging started (a compile result) or stopped (null): the program counter is shown or taken
	 * away.
	 */
	@Override
	public void onDebugState(CompileResult debugState) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> onDebugState(debugState));
			return;
		}
		debugging = debugState != null;
		if (debugging) {
			sourceEditor.showProgramCounter();
		} else {
			sourceArea.getEditHistory().highlightProgramCounter(-1);
		}
		refreshNotices();
	}
}
