/*
 * A renderer that draws into the rung label column beside a ladder grid, after each rung's label:
 * the view activates it once when it is installed (prepare) and renders it per row (paintRow) with
 * the row's bounds in the shared paint context. It holds the images and unscaled sizes of the
 * column's arrow (the current rung) and marker (a rung's state).
 */
package com.renlalio.apps.grid;

import java.awt.Dimension;
import java.awt.Image;

import unnamed.ResourceLoader;

public abstract class GridOverlay implements CellHandler {

  protected static final Image arrowImage = ResourceLoader.loadImage("apps/images/ladder/rung_arrow.png");
  protected static final Image activeArrowImage = ResourceLoader.loadImage("apps/images/ladder/rung_arrow_active.png");
  protected static final Image markerImage = ResourceLoader.loadImage("apps/images/ladder/rung_marker.png");
  protected static final Image debugMarkerImage = ResourceLoader.loadImage("apps/images/ladder/rung_marker_debug.png");

  protected static final Dimension arrowSize = new Dimension(12, 12);
  protected static final Dimension markerSize = new Dimension(10, 10);

  /** The unscaled width the overlay takes: an arrow and a marker side by side. */
  protected static final int baseWidth = arrowSize.width + markerSize.width;

  private final PaintContext paintContext;
  private Object widget;

  protected GridOverlay(PaintContext paintContext) {
    this.paintContext = paintContext;
  }

  public PaintContext getPaintContext() {
    return paintContext;
  }

  public abstract void prepare();

  public abstract void paintRow(boolean selected);

  public abstract double getScaledWidth();

  @Override
  public void activate() {
    prepare();
  }

  @Override
  public void render(boolean selected) {
    paintRow(selected);
  }

  @Override
  public double getDoubleValue() {
    return getScaledWidth();
  }

  @Override
  public int getIntValue() {
    return (int) Math.ceil(getScaledWidth());
  }

  @Override
  public int[] getPoints() {
    return new int[] {0, 0};
  }

  @Override
  public int getCellValue() {
    return 0;
  }

  @Override
  public int[] getRange() {
    return new int[] {paintContext.row, paintContext.row};
  }

  @Override
  public Object getWidget() {
    return widget;
  }

  @Override
  public void setWidget(Object widget) {
    this.widget = widget;
  }
}
