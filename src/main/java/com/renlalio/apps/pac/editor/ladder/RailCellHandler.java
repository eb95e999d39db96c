/*
 * The left power rail (grid column 0): a vertical line down the right edge of the cell over the
 * whole row, so the rails of consecutive rows join, with power leaving it to the right.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.CellPaintContext;

import java.awt.Color;
import java.awt.Graphics2D;

public class RailCellHandler extends LadderCellHandler {

  public RailCellHandler(CellPaintContext painter) {
    super(painter);
  }

  @Override
  public void render(boolean selected) {
    paintBackground(selected);
    Graphics2D g = painter.graphics;
    Color c = g.getColor();
    g.setColor(painter.settings.getWireColor());
    int x = painter.x + painter.width - 2;
    g.fillRect(x, painter.y, 2, painter.height);
    g.setColor(c);
  }

  /** A quarter of a cell wide. */
  @Override
  public double getDoubleValue() {
    return 0.25;
  }

  /** Across, power only leaves; down, the rail runs on through both ends. */
  @Override
  public int[] getPoints() {
    return (painter.width == DOWN) ? new int[] {1, 1} : new int[] {0, 1};
  }
}
