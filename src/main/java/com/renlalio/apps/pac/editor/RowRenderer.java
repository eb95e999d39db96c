/*
 * Draws something for each row of an editor's rows, such as the status column of a ladder
 * program: prepare runs before the rows are drawn, paintRow once per row with the row's bounds in
 * the paint context.
 */
package com.renlalio.apps.pac.editor;

public interface RowRenderer {

  void prepare();

  void paintRow(boolean selected);

  /** The width the renderer takes at the current scale. */
  double getScaledWidth();

  /** The space kept free before and after the renderer's drawing. */
  int[] getMargins();
}
