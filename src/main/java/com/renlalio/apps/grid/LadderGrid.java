/*
 * What a view beside a ladder grid (the rung labels) reads from the grid: its model and settings,
 * and the vertical layout of each row, so the two stay lined up.
 */
package com.renlalio.apps.grid;

import java.awt.Color;
import java.awt.Dimension;

public interface LadderGrid {

  LadderGridModel getGridModel();

  LadderSettings getSettings();

  double getScale();

  Dimension getPreferredSize();

  /** False while the grid has nothing it can draw, such as before its first layout. */
  boolean isPaintable();

  /** The space above the row, between it and the row before. */
  int getRowTopMargin(int row);

  /** The height of the row itself. */
  int getRowHeight(int row);

  /** The height of the label lines at the top of the row, above its cells' symbols. */
  int getRowIndent(int row);

  /** The distance from the end of the label lines down to the row's wire. */
  int getRowPadding(int row);

  /** The shade of disabled rungs. */
  Color getDisabledColor();
}
