/*
 * The column header's cells. The header of grid column c is asked for as column -1 - c; its label
 * is the ladder column number, counted from 1, that the cell belongs to: instruction and control
 * cells come in pairs, so cells 0 and 1 are column 1 and cell 4 is column 3. The rail's header is
 * blank. Its width follows the column's width in the flow.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.CellPaintContext;
import com.renlalio.apps.grid.GridMetrics;
import com.renlalio.apps.grid.LadderFlow;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class HeaderCellHandler extends LadderCellHandler {

  private final LadderFlow flow;

  public HeaderCellHandler(CellPaintContext painter, LadderFlow flow) {
    super(painter);
    this.flow = flow;
  }

  /** The grid column this header cell stands for. */
  protected int getColumn() {
    return -1 - painter.col;
  }

  /** The label of the header, or "" for the rail. */
  public String getLabel() {
    int c = getColumn();
    return (c <= 0) ? "" : String.valueOf((c - 1) / 2 + 1);
  }

  @Override
  public void render(boolean selected) {
    paintBackground(selected);
    Graphics2D g = painter.graphics;
    Color c = g.getColor();
    g.setColor(Color.GRAY);
    g.drawLine(painter.x + painter.width - 1, painter.y, painter.x + painter.width - 1, painter.y + painter.height);
    g.setColor(c);
    // Only the instruction cells (odd grid columns) are numbered, so a pair shows its number once.
    if (getColumn() % 2 == 1) {
      FontMetrics fm = g.getFontMetrics();
      drawCentered(getLabel(), painter.y + (painter.height + fm.getAscent()) / 2 - 1);
    }
  }

  @Override
  public double getDoubleValue() {
    return flow.getColumnWidth(getColumn()) / (GridMetrics.CELL_WIDTH * scale());
  }
}
