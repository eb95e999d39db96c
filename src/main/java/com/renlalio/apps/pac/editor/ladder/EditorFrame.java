/*
 * An internal frame on the editor desktop that shows one program source through its editor.
 * Selecting the frame makes its source the current EditorSelection.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.pac.editor.CommittableEditor;
import com.renlalio.common.model.project.ProgramSource;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;

@SuppressWarnings("serial")
public abstract class EditorFrame extends JInternalFrame {

	private final ProgramSource programSource;
	protected CommittableEditor editor;
	private boolean debugActive;

	protected EditorFrame(ProgramSource programSource) {
		super(programSource.getName(), true, true, true, true);
		this.programSource = programSource;
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.addPropertyChangeListener(IS_SELECTED_PROPERTY, e -> {
			if (Boolean.TRUE.equals(e.getNewValue())) {
				EditorSelection.setCurrent(new EditorSelection(this.programSource));
			}
		});
	}

	public ProgramSource getProgramSource() {
		return this.programSource;
	}

	public CommittableEditor getEditor() {
		return this.editor;
	}

	/**
	 * Shows the frame in front, selected, maximized or not.
	 */
	public void display(boolean maximized) {
		this.setVisible(true);
		try {
			if (this.isIcon()) {
				this.setIcon(false);
			}
			this.setMaximum(maximized);
			this.setSelected(true);
		}
		catch (PropertyVetoException e) {
			// the frame stays as it was
		}
		this.toFront();
	}

	/**
	 * Takes over the shown position from a frame that showed the same source before.
	 */
	public void copyStateFrom(EditorFrame other) {
		this.setBounds(other.getBounds());
	}

	public boolean commit(Boolean simulate) {
		return this.editor == null || this.editor.commit(simulate);
	}

	/**
	 * Drops pending edits by redrawing the editor from the source.
	 */
	public void reset() {
		if (this.editor != null) {
			this.editor.update();
		}
	}

	/**
	 * Moves the editor to a position (a rung or line) and the offset within it.
	 */
	public void goTo(int position, int offset) {
		this.display(this.isMaximum());
	}

	public void setDebugActive(boolean active) {
		this.debugActive = active;
		if (this.editor != null) {
			this.editor.repaint();
		}
	}
}
