/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.CellStyle): the look that a table
 * gives one cell (background, horizontal alignment) over what its renderer draws.
 */
package com.jidesoft.grid;

import java.awt.Color;

public class CellStyle {

	private Color background;
	private int horizontalAlignment = -1;

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	/** A SwingConstants alignment, or -1 to leave the renderer's own. */
	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}
}
