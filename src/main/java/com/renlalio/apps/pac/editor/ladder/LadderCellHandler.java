/*
 * Base of the ladder grid's cell handlers: keeps the shared painter and the widget set for the
 * current cell, answers the queries for a plain one-cell element, and draws the pieces every cell
 * kind uses (the selection shade, wires at the rung's wire level, a text label).
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.CellHandler;
import com.renlalio.apps.grid.CellPaintContext;
import com.renlalio.apps.pac.instwidget.InstructionWidgetBase;
import com.renlalio.common.model.instruction.AdcInst_NULL;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public abstract class LadderCellHandler implements CellHandler {

  /** The direction value the queries read from painter.width for down; any other is across. */
  public static final int DOWN = 1;

  protected static final Color SELECTION_COLOR = new Color(184, 207, 229);

  protected final CellPaintContext painter;
  protected Object widget;

  protected LadderCellHandler(CellPaintContext painter) {
    this.painter = painter;
  }

  @Override
  public Object getWidget() {
    return widget;
  }

  @Override
  public void setWidget(Object widget) {
    this.widget = widget;
  }

  @Override
  public void activate() {
    if (widget instanceof InstructionWidgetBase) {
      ((InstructionWidgetBase) widget).activate();
    }
  }

  @Override
  public double getDoubleValue() {
    return 1.0;
  }

  @Override
  public int getIntValue() {
    return 1;
  }

  @Override
  public int[] getPoints() {
    return new int[] {0, 0};
  }

  @Override
  public int getCellValue() {
    return 0;
  }

  @Override
  public int[] getRange() {
    return (painter.width == DOWN) ? new int[] {painter.row, painter.row} : new int[] {painter.col, painter.col};
  }

  /** The rung of the painter's row, or null. */
  protected AdcRllRung getRung() {
    Object data = painter.grid.getRowData(painter.row);
    return (data instanceof AdcRllRung) ? (AdcRllRung) data : null;
  }

  /** The element of the painter's cell (grid column c is element c - 1), or null. */
  protected AdcRllElement getElement() {
    AdcRllRung rung = getRung();
    return (rung == null) ? null : rung.getElement(painter.col - 1);
  }

  /**
   * The rows the instruction in the given row and rung cell covers: its own and each row below
   * whose same cell holds the AdcInst_NULL placeholder for it (position 1, 2, ...).
   */
  protected int getCoveredRows(int row, int index) {
    int n = 1;
    while (true) {
      Object data = painter.grid.getRowData(row + n);
      AdcInstruction below = (data instanceof AdcRllRung) ? ((AdcRllRung) data).getInstruction(index) : null;
      if (!(below instanceof AdcInst_NULL) || ((AdcInst_NULL) below).getPosition() != n) {
        return n;
      }
      n++;
    }
  }

  protected double scale() {
    return painter.settings.getScale();
  }

  /** The y of the rung's wire in this cell. */
  protected int wireY() {
    return painter.y + painter.inset;
  }

  /** Shades a selected cell (or one the painter's state marks selected); every render starts with it. */
  protected void paintBackground(boolean selected) {
    if (selected || painter.state == 1) {
      Graphics2D g = painter.graphics;
      Color c = g.getColor();
      g.setColor(SELECTION_COLOR);
      g.fillRect(painter.x, painter.y, painter.width, painter.height);
      g.setColor(c);
    }
  }

  protected void drawWire(int x1, int x2) {
    Graphics2D g = painter.graphics;
    Color c = g.getColor();
    g.setColor(painter.settings.getWireColor());
    g.drawLine(x1, wireY(), x2, wireY());
    g.setColor(c);
  }

  /** Writes text centred over the cell, baseline at y. */
  protected void drawCentered(String text, int y) {
    if (text == null || text.isEmpty()) {
      return;
    }
    Graphics2D g = painter.graphics;
    FontMetrics fm = g.getFontMetrics();
    g.drawString(text, painter.x + (painter.width - fm.stringWidth(text)) / 2, y);
  }
}
