/*
 * The grid model of a ladder program: row i is rung i of the program, and the columns are the
 * cells of the rungs, as many as the longest rung holds. refresh numbers the rungs again after the
 * program changed.
 */
package com.renlalio.apps.grid;

import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;

public class LadderGridModel implements GridModel {

  private final AdcRllProgram program;

  public LadderGridModel(AdcRllProgram program) {
    this.program = program;
    refresh();
  }

  @Override
  public Object getProgram() {
    return program;
  }

  @Override
  public int getRowCount() {
    return (program == null) ? 0 : program.sizeOfRungs();
  }

  @Override
  public Object getRowData(int row) {
    return (program == null) ? null : program.getRung(row);
  }

  /**
   * The number of cells of the longest rung.
   */
  public int getColumnCount() {
    int n = 0;
    for (int i = 0; i < getRowCount(); i++) {
      AdcRllRung rung = (AdcRllRung) getRowData(i);
      n = Math.max(n, rung.getElements().size());
    }
    return n;
  }

  public void refresh() {
    if (program != null) {
      program.renumberRungs();
    }
  }
}
