/*
 * The cell of a function block or stage instruction, which shows its row's instruction widget: a
 * titled panel, drawn as a cell renderer. The widget is placed at the cell, its top half a
 * symbol above the wire, and reaches down over the rows the instruction covers (its own and the
 * rows below holding its AdcInst_NULL placeholders); the flow gives those rows' places.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.CellPaintContext;
import com.renlalio.apps.grid.GridMetrics;
import com.renlalio.apps.grid.LadderFlow;
import com.renlalio.apps.pac.instwidget.InstructionWidgetBase;

import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;

public class WidgetCellHandler extends LadderCellHandler {

  private final CellRendererPane rendererPane = new CellRendererPane();
  private LadderFlow flow;

  public WidgetCellHandler(CellPaintContext painter) {
    super(painter);
  }

  /**
   * The flow is the grid the cells lie in; when it is a component, the renderer pane goes into it,
   * as a table's does, so the widgets are drawn inside the grid's window.
   */
  public void setFlow(LadderFlow flow) {
    this.flow = flow;
    if (flow instanceof Container) {
      ((Container) flow).add(rendererPane);
    }
  }

  private InstructionWidgetBase getInstructionWidget() {
    return (widget instanceof InstructionWidgetBase) ? (InstructionWidgetBase) widget : null;
  }

  /** The number of rows the instruction covers: its own and those of its placeholders below. */
  private int getRows() {
    return getCoveredRows(painter.row, painter.col - 1);
  }

  /**
   * Where the widget goes: inside the cell's margins, from half a symbol above the wire, at least
   * down to the end of the last row the instruction covers and at least the widget's own height.
   */
  public Rectangle getBox() {
    int margin = (int) (painter.width * LadderMetrics.BOX_MARGIN);
    int top = painter.y + painter.inset - (int) (GridMetrics.CELL_HEIGHT * scale() / 4);
    int last = painter.row + getRows() - 1;
    int bottom = (flow == null || last == painter.row) ? painter.y + painter.height
        : flow.getRowY(last) + flow.getRowHeight(last);
    InstructionWidgetBase w = getInstructionWidget();
    int height = Math.max(bottom - top - 1, (w == null) ? 0 : w.getHeight());
    return new Rectangle(painter.x + margin, top, painter.width - 2 * margin, height);
  }

  @Override
  public void render(boolean selected) {
    paintBackground(selected);
    InstructionWidgetBase w = getInstructionWidget();
    if (w == null) {
      return;
    }
    Rectangle box = getBox();
    drawWire(painter.x, box.x);
    drawWire(box.x + box.width, painter.x + painter.width);
    rendererPane.paintComponent(painter.graphics, w, null, box.x, box.y, box.width, box.height, true);
  }

  /** Wide enough for the widget, at least one cell. */
  @Override
  public double getDoubleValue() {
    InstructionWidgetBase w = getInstructionWidget();
    double cell = GridMetrics.CELL_WIDTH * scale();
    return (w == null) ? 1.0 : Math.max(1.0, (w.getWidth() + 2 * cell * LadderMetrics.BOX_MARGIN) / cell);
  }

  @Override
  public int getIntValue() {
    return (painter.width == DOWN) ? getRows() : 1;
  }

  @Override
  public int[] getPoints() {
    return (painter.width == DOWN) ? new int[] {0, 0} : new int[] {1, 1};
  }

  @Override
  public int[] getRange() {
    return (painter.width == DOWN) ? new int[] {painter.row, painter.row + getRows() - 1} : super.getRange();
  }
}
