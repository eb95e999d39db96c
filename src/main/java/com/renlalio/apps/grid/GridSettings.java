/*
 * The display settings of a grid view: scale, striping, colours and which labels are shown. The
 * views read them while painting; who changes one updates the view afterwards.
 */
package com.renlalio.apps.grid;

import java.awt.Color;

public class GridSettings implements LadderSettings {

  private double scale = 1.0;
  private boolean striped;
  private Color backgroundColor = Color.WHITE;
  private Color wireColor = Color.BLACK;
  private boolean showInputLabels = true;
  private boolean showOutputLabels = true;
  private boolean showBoxLabels = true;

  @Override
  public double getScale() {
    return scale;
  }

  public void setScale(double scale) {
    this.scale = scale;
  }

  @Override
  public boolean isStriped() {
    return striped;
  }

  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(Color color) {
    this.backgroundColor = color;
  }

  @Override
  public Color getWireColor() {
    return wireColor;
  }

  public void setWireColor(Color color) {
    this.wireColor = color;
  }

  @Override
  public boolean isShowInputLabels() {
    return showInputLabels;
  }

  public void setShowInputLabels(boolean flag) {
    this.showInputLabels = flag;
  }

  @Override
  public boolean isShowOutputLabels() {
    return showOutputLabels;
  }

  public void setShowOutputLabels(boolean flag) {
    this.showOutputLabels = flag;
  }

  @Override
  public boolean isShowBoxLabels() {
    return showBoxLabels;
  }

  public void setShowBoxLabels(boolean flag) {
    this.showBoxLabels = flag;
  }

  /**
   * A plain grid shows the tag names and no descriptions, with no extra space between rungs; an
   * editor's style lets the user choose them.
   */
  @Override
  public boolean isShowSymbol() {
    return true;
  }

  @Override
  public boolean isShowDescription() {
    return false;
  }

  @Override
  public int getSpacing() {
    return 0;
  }
}
