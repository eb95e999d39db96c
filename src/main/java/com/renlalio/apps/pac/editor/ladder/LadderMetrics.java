/*
 * Sizes of the ladder editor's parts, in unscaled pixels.
 */
package com.renlalio.apps.pac.editor.ladder;

import java.awt.Dimension;

public class LadderMetrics {

  private static final Dimension LABEL_SIZE = new Dimension(24, 16);

  /** Room for one rung label, such as "12.3". */
  public static Dimension getLabelSize() {
    return new Dimension(LABEL_SIZE);
  }

  /** Gap in a contact or coil symbol, and the inner margin of a box, as parts of the cell width. */
  public static final double SYMBOL_GAP = 0.15;
  public static final double BOX_MARGIN = 0.08;
}
