/*
 * The rows a grid shows: each row's data object (a ladder view's rows are the program's rungs) and
 * the program they come from.
 */
package com.renlalio.apps.grid;

public interface GridModel {

  int getRowCount();

  /** The data object of the row, or null when the row holds none. */
  Object getRowData(int row);

  /** The program the rows belong to, or null when there is none. */
  Object getProgram();
}
