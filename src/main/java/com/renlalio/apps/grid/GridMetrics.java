/*
 * The unscaled sizes of the grid, in pixels; views multiply them by the settings' scale.
 */
package com.renlalio.apps.grid;

public class GridMetrics {

  /** Width and height of one cell. */
  public static final int CELL_WIDTH = 80;
  public static final int CELL_HEIGHT = 40;

  /** Height of one text line of a cell's labels, added to the row for each line it needs. */
  public static final int LINE_HEIGHT = 14;

  /** Height of the column header. */
  public static final int HEADER_HEIGHT = 20;

  /** Scale steps of stepUp and stepDown, and their bounds. */
  public static final double SCALE_STEP = 0.25;
  public static final double MIN_SCALE = 0.25;
  public static final double MAX_SCALE = 4.0;
}
