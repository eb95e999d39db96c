/*
 * What the ladder views of one editor share: the display settings, and the transfer handlers for
 * whole rungs and for cells.
 */
package com.renlalio.apps.grid;

import com.renlalio.common.datatransfer.TransferAdapter;

public class GridContext {

  private final GridSettings settings;
  private final TransferAdapter rowTransfer;
  private final TransferAdapter cellTransfer;

  public GridContext(GridSettings settings, TransferAdapter rowTransfer, TransferAdapter cellTransfer) {
    this.settings = settings;
    this.rowTransfer = rowTransfer;
    this.cellTransfer = cellTransfer;
  }

  public GridSettings getSettings() {
    return settings;
  }

  public TransferAdapter getRowTransfer() {
    return rowTransfer;
  }

  public TransferAdapter getCellTransfer() {
    return cellTransfer;
  }
}
