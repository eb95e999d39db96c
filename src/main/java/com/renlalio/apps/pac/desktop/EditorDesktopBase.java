/*
 * A desktop pane of internal frames: new frames are placed in a cascade from the top-left corner;
 * selectFrame cycles the selection through them and clears the editor selection when none is left.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.pac.editor.ladder.EditorSelection;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

@SuppressWarnings("serial")
public class EditorDesktopBase extends JDesktopPane {

	private static final int CASCADE_STEP = 24;
	private static final int DEFAULT_WIDTH = 640;
	private static final int DEFAULT_HEIGHT = 480;

	/** Frames placed since the desktop was last empty, for the cascade offset. */
	private int placed;

	/**
	 * Starts a fresh cascade; called when the first frame goes onto an empty desktop.
	 */
	protected void initDesktop() {
		this.placed = 0;
		this.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
	}

	/**
	 * Sizes the frame to two thirds of the desktop (a default size before the desktop is laid
	 * out) and places it one step further down the cascade, starting over where it would leave
	 * the desktop.
	 */
	protected void arrangeFrame(JInternalFrame frame) {
		int width = this.getWidth() > 0 ? this.getWidth() * 2 / 3 : DEFAULT_WIDTH;
		int height = this.getHeight() > 0 ? this.getHeight() * 2 / 3 : DEFAULT_HEIGHT;
		int offset = this.placed * CASCADE_STEP;
		if (this.getWidth() > 0 && (offset + width > this.getWidth() || offset + height > this.getHeight())) {
			this.placed = 0;
			offset = 0;
		}
		frame.setBounds(offset, offset, width, height);
		this.placed++;
	}

	/**
	 * Cycles the selection as the desktop pane does; when no frame is left, the editor selection
	 * is cleared too, so Open Editor no longer finds a source of a closed project. With no frame
	 * there is nothing to cycle (the pane's frame list is not even made before a first frame).
	 */
	@Override
	public JInternalFrame selectFrame(boolean forward) {
		if (this.getAllFrames().length == 0) {
			EditorSelection.setCurrent(null);
			return null;
		}
		return super.selectFrame(forward);
	}
}
