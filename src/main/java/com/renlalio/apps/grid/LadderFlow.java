/*
 * Where the cells of a ladder grid lie: the left edge and width of each column and the top and
 * height of each row, in pixels at the current scale. Column 0 is the rail, column c the cell
 * c - 1 of the rungs.
 */
package com.renlalio.apps.grid;

public interface LadderFlow {

  int getColumnX(int col);

  int getColumnWidth(int col);

  int getRowY(int row);

  int getRowHeight(int row);
}
