/*
 * What the ladder grid's painting reads from the display settings.
 */
package com.renlalio.apps.grid;

import java.awt.Color;

public interface LadderSettings {

  /** The zoom factor every size is multiplied by. */
  double getScale();

  /** Whether every other rung is shaded. */
  boolean isStriped();

  Color getWireColor();

  /** Whether the operand labels of contacts, of coils and of boxes are shown. */
  boolean isShowInputLabels();

  boolean isShowOutputLabels();

  boolean isShowBoxLabels();

  /** Which texts a label shows: the operand's tag name (symbol), the tag's description. */
  boolean isShowSymbol();

  boolean isShowDescription();

  /** The extra space between rungs, in unscaled pixels. */
  int getSpacing();
}
