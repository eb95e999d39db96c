/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.StyleModel): a table model that
 * gives cells their own styles.
 */
package com.jidesoft.grid;

public interface StyleModel {

	CellStyle getCellStyleAt(int row, int column);

	boolean isCellStyleOn();
}
