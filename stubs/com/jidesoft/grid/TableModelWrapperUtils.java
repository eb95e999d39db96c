/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.TableModelWrapperUtils): maps a row
 * of an inner model to the row it shows at through the wrappers laid over it (sorting, filtering).
 * Wrappers here are TableModelWrapper instances; a plain model shows each row at its own index.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class TableModelWrapperUtils {

	/**
	 * A model laid over another that shows the inner model's rows in its own order.
	 */
	public interface TableModelWrapper extends TableModel {
		TableModel getActualModel();

		/** The row of this model that shows the inner model's row, or -1 when it is hidden. */
		int getVisualRowAt(int actualRow);
	}

	/**
	 * The row of the outer model that shows row actualRow of the innermost model; -1 when a
	 * wrapper hides it.
	 */
	public static int getRowAt(TableModel model, int actualRow) {
		if (model instanceof TableModelWrapper wrapper) {
			int inner = getRowAt(wrapper.getActualModel(), actualRow);
			return inner < 0 ? -1 : wrapper.getVisualRowAt(inner);
		}
		return actualRow;
	}
}
