/*
 * The editor desktop's frame for a text task (and, through StructuredTextFrame, a structured-text
 * UDI): it holds the source's SourceEditorPanel and hands the frame's events to it, so closing with
 * uncommitted changes asks first. Going to a place moves the caret to that line, the debugger's
 * program counter is shown while the frame is the one debugged, and a frame built anew for the same
 * source takes over the text of the one before.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.editor.ladder.EditorFrame;
import com.renlalio.apps.pac.editor.stext.SourceEditorPanel;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.udi.TextProgramSource;

import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

@SuppressWarnings("serial")
public class TextTaskFrame extends EditorFrame {

	private final SourceEditorPanel sourceEditor;

	public TextTaskFrame(TextTask task) {
		this((TextProgramSource) task);
	}

	protected TextTaskFrame(TextProgramSource source) {
		super(source);
		this.sourceEditor = new SourceEditorPanel(source);
		this.editor = this.sourceEditor;
		this.setContentPane(this.sourceEditor);
		// the editor disposes the frame itself once closing is settled
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addInternalFrameListener(new InternalFrameListener() {
			public void internalFrameOpened(InternalFrameEvent e) {
				sourceEditor.internalFrameOpened(e);
			}

			public void internalFrameClosing(InternalFrameEvent e) {
				sourceEditor.internalFrameClosing(e);
			}

			public void internalFrameClosed(InternalFrameEvent e) {
				sourceEditor.internalFrameClosed(e);
				sourceEditor.destruct();
			}

			public void internalFrameIconified(InternalFrameEvent e) {
				sourceEditor.internalFrameIconified(e);
			}

			public void internalFrameDeiconified(InternalFrameEvent e) {
				sourceEditor.internalFrameDeiconified(e);
			}

			public void internalFrameActivated(InternalFrameEvent e) {
				sourceEditor.internalFrameActivated(e);
			}

			public void internalFrameDeactivated(InternalFrameEvent e) {
				sourceEditor.internalFrameDeactivated(e);
			}
		});
	}

	/**
	 * The position is the line and the offset the column, both counted from 0.
	 */
	@Override
	public void goTo(int position, int offset) {
		super.goTo(position, offset);
		this.sourceEditor.scrollToLine(position + 1, offset + 1);
	}

	@Override
	public void copyStateFrom(EditorFrame other) {
		super.copyStateFrom(other);
		if (other instanceof TextTaskFrame textFrame) {
			this.sourceEditor.copyFrom(textFrame.sourceEditor);
		}
	}

	@Override
	public void setDebugActive(boolean active) {
		super.setDebugActive(active);
		if (active) {
			this.sourceEditor.showProgramCounter();
		} else {
			this.sourceEditor.getEditor().getEditHistory().highlightProgramCounter(-1);
		}
	}
}
