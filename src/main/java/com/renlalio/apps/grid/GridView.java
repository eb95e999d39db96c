/*
 * Draws a ladder program as a grid of cells: column 0 is the left rail and column c the cell c - 1
 * of every rung, row r is rung r. Each cell is painted and measured by the handler that the
 * LadderCellResolver picks for it. The layout gives each column the widest width its cells ask
 * for, and each row room for the label lines its cells need above their symbols plus one cell
 * height; a row that starts a new rung gets a gap above it, widened by the settings' spacing. setDirty marks the layout stale, so
 * the next paint lays the grid out again first.
 */
package com.renlalio.apps.grid;

import com.renlalio.common.model.rll.AdcRllRung;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.Scrollable;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class GridView extends GridComponent implements LadderGrid, LadderFlow, Scrollable {

  private static final Color DISABLED_COLOR = new Color(224, 224, 224);
  private static final Color GRID_LINE_COLOR = new Color(235, 235, 235);

  private final LadderGridModel model;
  private final GridSettings settings;
  private final LadderCellResolver resolver;
  private final GridSelection selection;

  private int[] colX = new int[0];
  private int[] colW = new int[0];
  private int[] rowY = new int[0];
  private int[] rowH = new int[0];
  private int[] rowMargin = new int[0];
  private int[] rowIndent = new int[0];
  private boolean laidOut;
  private boolean dirty;
  private boolean gridFlag;

  public GridView(LadderGridModel model, GridSettings settings) {
    this.model = model;
    this.settings = settings;
    this.resolver = new LadderCellResolver(model, settings, this);
    this.selection = new GridSelection(this);
    setOpaque(true);
    setBackground(settings.getBackgroundColor());
  }

  public LadderGridModel getModel() {
    return model;
  }

  @Override
  public LadderGridModel getGridModel() {
    return model;
  }

  @Override
  public GridSettings getSettings() {
    return settings;
  }

  public LadderCellResolver getResolver() {
    return resolver;
  }

  public GridSelection getSelection() {
    return selection;
  }

  @Override
  public double getScale() {
    return settings.getScale();
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /** Whether the cell borders are drawn. */
  public void setGridFlag(boolean flag) {
    this.gridFlag = flag;
    repaint();
  }

  public boolean isGridFlagSet() {
    return gridFlag;
  }

  /** Whether live values are being monitored; the widgets then show their latest values. */
  public void setMonitorActive(boolean active) {
    resolver.setWidgetsActive(active);
    repaint();
  }

  /**
   * Renumbers the rungs and lays the grid out again. Listeners hear "size" when the grid's size
   * changed or relayout was asked for, else "draw".
   */
  @Override
  public void update(boolean relayout) {
    Dimension before = getPreferredSize();
    model.refresh();
    layoutGrid();
    Dimension after = getPreferredSize();
    if (relayout || !after.equals(before)) {
      setSize(after);
      revalidate();
      fireGridChanged(SIZE);
    } else {
      fireGridChanged(DRAW);
    }
    repaint();
  }

  /**
   * Computes where every column and row lies. The widgets of the rows are brought up to date
   * first, since their sizes count.
   */
  protected void layoutGrid() {
    resolver.syncWidgets();
    double scale = settings.getScale();
    int rows = model.getRowCount();
    int cols = getColumnCount();

    colX = new int[cols];
    colW = new int[cols];
    int x = 0;
    for (int c = 0; c < cols; c++) {
      double w = 0;
      for (int r = 0; r < rows; r++) {
        w = Math.max(w, resolver.getDoubleValueAt(r, c));
      }
      if (rows == 0) {
        w = (c == 0) ? 0.25 : ((c % 2 == 1) ? 1.0 : 0.5);
      }
      colX[c] = x;
      colW[c] = (int) Math.round(w * GridMetrics.CELL_WIDTH * scale);
      x += colW[c];
    }

    rowY = new int[rows];
    rowH = new int[rows];
    rowMargin = new int[rows];
    rowIndent = new int[rows];
    int y = 0;
    for (int r = 0; r < rows; r++) {
      int lines = 0;
      for (int c = 0; c < cols; c++) {
        lines = Math.max(lines, resolver.getIntValueAtCell(r, c));
      }
      AdcRllRung rung = (AdcRllRung) model.getRowData(r);
      rowMargin[r] = (r > 0 && rung != null && rung.getSubRungNumber() == 0)
          ? (int) ((GridMetrics.CELL_HEIGHT / 4 + settings.getSpacing()) * scale) : 0;
      rowIndent[r] = (int) (lines * GridMetrics.LINE_HEIGHT * scale);
      rowH[r] = rowIndent[r] + (int) (GridMetrics.CELL_HEIGHT * scale);
      rowY[r] = y + rowMargin[r];
      y = rowY[r] + rowH[r];
    }
    laidOut = true;
    dirty = false;
    selection.resetSpan();
  }

  /** The rail and the cells of the longest rung, with room for one more pair of cells. */
  public int getColumnCount() {
    return 1 + model.getColumnCount() + 2;
  }

  public int getRowCount() {
    return model.getRowCount();
  }

  @Override
  public boolean isPaintable() {
    return laidOut && model.getProgram() != null;
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    int w = (colX.length == 0) ? 0 : colX[colX.length - 1] + colW[colW.length - 1];
    int h = (rowY.length == 0) ? 0 : rowY[rowY.length - 1] + rowH[rowH.length - 1];
    return new Dimension(w, h);
  }

  // LadderGrid

  @Override
  public int getRowTopMargin(int row) {
    return (row >= 0 && row < rowMargin.length) ? rowMargin[row] : 0;
  }

  @Override
  public int getRowHeight(int row) {
    return (row >= 0 && row < rowH.length) ? rowH[row] : 0;
  }

  @Override
  public int getRowIndent(int row) {
    return (row >= 0 && row < rowIndent.length) ? rowIndent[row] : 0;
  }

  @Override
  public int getRowPadding(int row) {
    return (int) (GridMetrics.CELL_HEIGHT * settings.getScale() / 2);
  }

  @Override
  public Color getDisabledColor() {
    return DISABLED_COLOR;
  }

  // LadderFlow

  @Override
  public int getColumnX(int col) {
    return (col >= 0 && col < colX.length) ? colX[col] : 0;
  }

  @Override
  public int getColumnWidth(int col) {
    return (col >= 0 && col < colW.length) ? colW[col] : 0;
  }

  @Override
  public int getRowY(int row) {
    return (row >= 0 && row < rowY.length) ? rowY[row] : 0;
  }

  // Positions

  /** The row at y; a gap above a row counts to that row. -1 above the grid, the row count below it. */
  public int rowAtY(int y) {
    if (y < 0) {
      return -1;
    }
    for (int r = 0; r < rowY.length; r++) {
      if (y < rowY[r] + rowH[r]) {
        return r;
      }
    }
    return rowY.length;
  }

  /** The column at x: -1 left of the grid, the column count right of it. */
  public int columnAtX(int x) {
    if (x < 0) {
      return -1;
    }
    for (int c = 0; c < colX.length; c++) {
      if (x < colX[c] + colW[c]) {
        return c;
      }
    }
    return colX.length;
  }

  /** The top left of the cell; a row or column past the grid is taken as its last. */
  public Point getCellLocation(int row, int col) {
    int r = Math.max(0, Math.min(row, rowY.length - 1));
    int c = Math.max(0, Math.min(col, colX.length - 1));
    return new Point((colX.length == 0) ? 0 : colX[c], (rowY.length == 0) ? 0 : rowY[r]);
  }

  public Rectangle getCellRect(int row, int col) {
    return new Rectangle(getColumnX(col), getRowY(row), getColumnWidth(col), getRowHeight(row));
  }

  public int getFirstVisibleRow() {
    Rectangle vr = getVisibleRect();
    return Math.max(0, Math.min(rowAtY(vr.y), getRowCount() - 1));
  }

  public int getLastVisibleRow() {
    Rectangle vr = getVisibleRect();
    return Math.max(0, Math.min(rowAtY(vr.y + vr.height - 1), getRowCount() - 1));
  }

  // Painting

  @Override
  protected void paintComponent(Graphics g) {
    if (dirty || !laidOut) {
      layoutGrid();
    }
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setColor(getBackground());
      Rectangle clip = g2.getClipBounds();
      if (clip == null) {
        clip = new Rectangle(0, 0, getWidth(), getHeight());
      }
      g2.fillRect(clip.x, clip.y, clip.width, clip.height);
      if (!isPaintable()) {
        return;
      }
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
      Font font = getFont();
      if (font != null) {
        g2.setFont(font.deriveFont((float) (font.getSize2D() * settings.getScale())));
      }
      g2.setColor(getForeground());
      resolver.paint(g2);
      for (int r = 0; r < rowY.length; r++) {
        if (rowY[r] + rowH[r] <= clip.y || rowY[r] >= clip.y + clip.height) {
          continue;
        }
        AdcRllRung rung = (AdcRllRung) model.getRowData(r);
        if (rung != null && rung.getDisabled()) {
          g2.setColor(DISABLED_COLOR);
          g2.fillRect(0, rowY[r], getWidth(), rowH[r]);
          g2.setColor(getForeground());
        }
        for (int c = 0; c < colX.length; c++) {
          if (colX[c] + colW[c] <= clip.x || colX[c] >= clip.x + clip.width) {
            continue;
          }
          if (gridFlag) {
            g2.setColor(GRID_LINE_COLOR);
            g2.drawRect(colX[c], rowY[r], colW[c] - 1, rowH[r] - 1);
            g2.setColor(getForeground());
          }
          // The rail's cell reaches up over the gap above its row, so the rail runs unbroken.
          int top = (c == 0) ? rowY[r] - rowMargin[r] : rowY[r];
          resolver.updateCell(r, c, colX[c], top, colW[c], rowH[r] + rowY[r] - top,
              rowIndent[r] + getRowPadding(r) + rowY[r] - top, selection.isSelected(r, c) ? 1 : 0);
        }
      }
    } finally {
      // No stale graphics stays with the handlers past this paint.
      resolver.paint(null);
      g2.dispose();
    }
  }

  // Scrollable

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return (int) (((orientation == SwingConstants.VERTICAL) ? GridMetrics.CELL_HEIGHT : GridMetrics.CELL_WIDTH) * settings.getScale() / 2);
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return (orientation == SwingConstants.VERTICAL) ? visibleRect.height : visibleRect.width;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    return false;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }
}
