/*
 * The paint context the ladder grid's cell handlers share. setCell loads one cell's row, column and
 * geometry before a handler is called; the same values are kept under the generic PaintContext
 * names (cellX, cellY, cellWidth, halfHeight) for overlays written against those.
 */
package com.renlalio.apps.grid;

import java.awt.Graphics2D;

public class CellPaintContext extends PaintContext {

  public final LadderGridModel grid;
  public final LadderSettings settings;

  public int x;
  public int y;
  /** The cell's width; queries that take a direction pass it here instead (0 across, 1 down). */
  public int width;
  public int height;
  /** The distance from the cell's top down to its wire. */
  public int inset;
  /** Extra state of the cell; 1 while the cell is selected. */
  public int state;

  public CellPaintContext(LadderGridModel grid, LadderSettings settings) {
    super(grid, settings);
    this.grid = grid;
    this.settings = settings;
  }

  public void setGraphics(Graphics2D g) {
    this.graphics = g;
  }

  public void setPosition(int row, int col) {
    this.row = row;
    this.col = col;
  }

  public void setCell(int row, int col, int x, int y, int width, int height, int inset, int state) {
    setPosition(row, col);
    this.x = this.cellX = x;
    this.y = this.cellY = y;
    this.width = this.cellWidth = width;
    this.height = height;
    this.halfHeight = height / 2;
    this.inset = inset;
    this.state = state;
  }
}
