/*
 * Paints and answers for one kind of ladder grid cell. A handler is shared by all cells of its
 * kind: the cell's row, column and bounds are loaded into the shared CellPaintContext before each
 * call, and the widget set on it belongs to the cell asked about last.
 */
package com.renlalio.apps.grid;

public interface CellHandler {

  /** Draws the cell in the painter's bounds. */
  void render(boolean selected);

  /** Makes the cell's content live, as when the user opens it. */
  void activate();

  /** The width the cell wants, in cell widths. */
  double getDoubleValue();

  /** The number of cells the content spans in the painter's direction (0 across, 1 down). */
  int getIntValue();

  /** Whether the cell carries power at its start and at its end in the painter's direction: 1 or 0 each. */
  int[] getPoints();

  /** The number of label lines the cell needs above its symbol. */
  int getCellValue();

  /** The first and last row (down) or column (across) that the cell's content covers. */
  int[] getRange();

  /** The widget the cell is drawn or edited with, or null. */
  Object getWidget();

  void setWidget(Object widget);
}
