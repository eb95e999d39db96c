/*
 * The scroll pane of a grid editor: the grid in the viewport, the rung labels (a RungGridView) as
 * the row header and the GridHeader as the column header. Zooming goes through the grid's
 * settings; what the texts beside the instructions show and monitoring are up to the editor.
 * The controller is the monitoring editor panel that holds the pane.
 */
package com.renlalio.apps.grid;

import com.renlalio.apps.pac.editor.Destructible;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public abstract class GridScrollPane extends JScrollPane {

  private GridComponent gridComponent;
  private RungGridView gridView;
  private GridHeader gridHeader;

  protected void setupGrid(GridComponent grid, RungGridView view, GridHeader header) {
    this.gridComponent = grid;
    this.gridView = view;
    this.gridHeader = header;
    setViewportView(grid);
    setRowHeaderView(view);
    setColumnHeaderView(header);
    grid.update(true);
    view.update();
    header.update();
  }

  /** Once the pane can draw, the rung labels and the header size themselves to the grid. */
  @Override
  public void addNotify() {
    super.addNotify();
    SwingUtilities.invokeLater(() -> {
      if (gridView != null) {
        gridView.update();
        gridHeader.update();
      }
    });
  }

  public GridComponent getGridComponent() {
    return gridComponent;
  }

  public RungGridView getGridView() {
    return gridView;
  }

  public GridHeader getGridHeader() {
    return gridHeader;
  }

  public GridSettings getGridSettings() {
    return ((GridView) gridComponent).getSettings();
  }

  /** The editor panel this pane lies in, which switches its monitoring; null when there is none. */
  public Destructible getController() {
    return (Destructible) SwingUtilities.getAncestorOfClass(Destructible.class, this);
  }

  public void setScale(double scale) {
    getGridSettings().setScale(scale);
    gridComponent.update(true);
  }

  public void stepUp() {
    setScale(Math.min(GridMetrics.MAX_SCALE, getGridSettings().getScale() + GridMetrics.SCALE_STEP));
  }

  public void stepDown() {
    setScale(Math.max(GridMetrics.MIN_SCALE, getGridSettings().getScale() - GridMetrics.SCALE_STEP));
  }

  /** Shows or hides the labels of contacts, coils and boxes. */
  public void setShowLabels(boolean flag) {
    GridSettings settings = getGridSettings();
    settings.setShowInputLabels(flag);
    settings.setShowOutputLabels(flag);
    settings.setShowBoxLabels(flag);
    gridComponent.update(true);
  }

  public abstract void setShowAddress(boolean flag);

  public abstract void setShowDescription(boolean flag);

  public abstract void setShowSymbol(boolean flag);

  public abstract void setShowComment(boolean flag);

  public abstract void setShowCrossReference(boolean flag);

  /** Turns monitor mode on or off; with apply, live monitoring starts or stops with it. */
  public abstract void setMonitorMode(boolean flag, boolean apply);

  /**
   * The application was connected to or disconnected from a PLC: losing the connection ends
   * monitoring; with monitor, a new connection starts it.
   */
  public void setConnected(boolean connected, boolean monitor) {
    if (!connected) {
      setMonitorMode(false, true);
    } else if (monitor) {
      setMonitorMode(true, true);
    }
  }
}
