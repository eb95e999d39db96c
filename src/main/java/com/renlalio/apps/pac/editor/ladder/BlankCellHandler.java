/*
 * A cell with nothing to draw: an empty cell, or one covered by a multi-row instruction of a row
 * above (its AdcInst_NULL placeholder), which that instruction's widget draws over. For a covered
 * cell the widget is the owner's, and the range down is the rows the owner covers.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.CellPaintContext;
import com.renlalio.common.model.instruction.AdcInst_NULL;
import com.renlalio.common.model.rll.AdcRllElement;

public class BlankCellHandler extends LadderCellHandler {

  public BlankCellHandler(CellPaintContext painter) {
    super(painter);
  }

  @Override
  public void render(boolean selected) {
    paintBackground(selected);
  }

  /** A cell of an instruction column (even rung cells) is a cell wide, one of a control column half that. */
  @Override
  public double getDoubleValue() {
    return ((painter.col - 1) % 2 == 1) ? 0.5 : 1.0;
  }

  @Override
  public int[] getRange() {
    AdcRllElement e = getElement();
    if (painter.width == DOWN && e != null && e.getInstruction() instanceof AdcInst_NULL) {
      int first = painter.row - ((AdcInst_NULL) e.getInstruction()).getPosition();
      return new int[] {first, first + getCoveredRows(first, painter.col - 1) - 1};
    }
    return super.getRange();
  }
}
