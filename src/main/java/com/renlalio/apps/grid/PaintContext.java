/*
 * The state a grid painter hands to what it calls for one cell: the model and style, the cell's
 * row and column, its bounds and the graphics to draw with.
 */
package com.renlalio.apps.grid;

import java.awt.Graphics2D;

public class PaintContext {

  public final GridModel model;
  public final LadderSettings style;

  public int row;
  public int col;
  public int cellX;
  public int cellY;
  public int cellWidth;
  /** Half the cell height: the distance from the cell's top down to its middle. */
  public int halfHeight;
  public Graphics2D graphics;

  public PaintContext(GridModel model, LadderSettings style) {
    this.model = model;
    this.style = style;
  }
}
