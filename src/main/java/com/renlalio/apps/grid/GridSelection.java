/*
 * The selection of a grid view: either whole rows (rungs) or a block of cells between an anchor
 * and a lead cell, in grid columns. A cell of a multi-row instruction stands for all the rows the
 * instruction covers, so the block grows to take them in. getSelectedCells hands the cells out as
 * row and rung cell index (grid column - 1), the rail left out.
 */
package com.renlalio.apps.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class GridSelection {

  private static final int DOWN = 1;

  private final GridView view;
  private boolean rowSelection;
  private int anchorRow = -1;
  private int anchorCol = -1;
  private int leadRow = -1;
  private int leadCol = -1;
  /** The row span of the selection, worked out on first use after a change. */
  private int[] span;

  public GridSelection(GridView view) {
    this.view = view;
  }

  public boolean isEmpty() {
    return anchorRow < 0;
  }

  public boolean isRowSelection() {
    return rowSelection;
  }

  public void clear() {
    anchorRow = anchorCol = leadRow = leadCol = -1;
    rowSelection = false;
    invalidate();
  }

  /** Selects the one cell. */
  public void selectCell(int row, int col) {
    rowSelection = false;
    anchorRow = leadRow = row;
    anchorCol = leadCol = col;
    invalidate();
  }

  /** Selects the rows from first to last, in either order. */
  public void selectRows(int first, int last) {
    rowSelection = true;
    anchorRow = first;
    leadRow = last;
    anchorCol = leadCol = -1;
    invalidate();
  }

  /** Moves the lead to the cell (or row, in a row selection), keeping the anchor. */
  public void extendTo(int row, int col) {
    if (isEmpty()) {
      if (col < 0) {
        selectRows(row, row);
      } else {
        selectCell(row, col);
      }
      return;
    }
    leadRow = row;
    if (!rowSelection) {
      leadCol = col;
    }
    invalidate();
  }

  /** Forgets the worked-out span, after the selection or the grid changed, and repaints. */
  public void invalidate() {
    span = null;
    view.repaint();
  }

  /** Forgets the worked-out span only; the grid calls it when it lays itself out. */
  void resetSpan() {
    span = null;
  }

  public int getLeadRow() {
    return leadRow;
  }

  public int getLeadColumn() {
    return leadCol;
  }

  /** The first and last selected row, grown over the rows of multi-row instructions in the block. */
  private int[] getRowSpan() {
    if (span == null) {
      span = computeRowSpan();
    }
    return span;
  }

  private int[] computeRowSpan() {
    int first = Math.min(anchorRow, leadRow);
    int last = Math.max(anchorRow, leadRow);
    if (!rowSelection) {
      LadderCellResolver resolver = view.getResolver();
      for (int r = first; r <= last; r++) {
        for (int c = Math.min(anchorCol, leadCol); c <= Math.max(anchorCol, leadCol); c++) {
          if (resolver.resolveHandler(r, c) != null) {
            int[] range = resolver.getRangeAt(r, c, DOWN);
            first = Math.min(first, range[0]);
            last = Math.max(last, range[1]);
          }
        }
      }
    }
    return new int[] {Math.max(0, first), Math.min(last, view.getRowCount() - 1)};
  }

  public boolean isSelected(int row, int col) {
    if (isEmpty()) {
      return false;
    }
    int[] span = getRowSpan();
    if (row < span[0] || row > span[1]) {
      return false;
    }
    return rowSelection || (col >= Math.min(anchorCol, leadCol) && col <= Math.max(anchorCol, leadCol));
  }

  /** The selected rows, in order; for a cell selection the rows its cells lie in. */
  public SortedSet<Integer> getSelectedRows() {
    SortedSet<Integer> rows = new TreeSet<>();
    if (!isEmpty()) {
      int[] span = getRowSpan();
      for (int r = span[0]; r <= span[1]; r++) {
        rows.add(r);
      }
    }
    return rows;
  }

  /** The selected cells as {row, rung cell index}, row by row; empty for a row selection. */
  public List<int[]> getSelectedCells() {
    List<int[]> cells = new ArrayList<>();
    if (!isEmpty() && !rowSelection) {
      int[] span = getRowSpan();
      for (int r = span[0]; r <= span[1]; r++) {
        for (int c = Math.max(1, Math.min(anchorCol, leadCol)); c <= Math.max(anchorCol, leadCol); c++) {
          cells.add(new int[] {r, c - 1});
        }
      }
    }
    return cells;
  }
}
