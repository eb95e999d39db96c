/*
 * The rung labels beside an editor's ladder grid, where whole rungs are picked: a press on a
 * label selects that rung's row in the grid (with Shift, the rows from the selection's anchor to
 * it), dragging stretches the selection, and dragging from a selected rung hands the rungs to the
 * view's transfer handler.
 */
package com.renlalio.apps.grid;

import com.renlalio.common.datatransfer.TransferAdapter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.TransferHandler;

@SuppressWarnings("serial")
public class LadderGridView extends RungGridView {

  private boolean pressedOnSelection;

  public LadderGridView(GridTable table, TransferAdapter transfer) {
    super(table);
    if (transfer != null) {
      setTransferHandler(transfer);
    }
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        table.requestFocusInWindow();
        int row = table.rowAtY(e.getY());
        if (row < 0 || row >= table.getRowCount()) {
          pressedOnSelection = false;
          return;
        }
        GridSelection sel = table.getSelection();
        pressedOnSelection = sel.isRowSelection() && sel.getSelectedRows().contains(row);
        if (e.isShiftDown() && sel.isRowSelection()) {
          sel.extendTo(row, -1);
        } else if (!pressedOnSelection) {
          sel.selectRows(row, row);
        }
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (pressedOnSelection && getTransferHandler() != null) {
          pressedOnSelection = false;
          getTransferHandler().exportAsDrag(LadderGridView.this, e, TransferHandler.MOVE);
          return;
        }
        int row = Math.max(0, Math.min(table.rowAtY(e.getY()), table.getRowCount() - 1));
        if (table.getSelection().isRowSelection()) {
          table.getSelection().extendTo(row, -1);
        }
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }
}
