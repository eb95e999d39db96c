/*
 * Sizes the program editors share, in unscaled pixels.
 */
package com.renlalio.apps.pac.editor;

public class EditorMetrics {

  /** The least width of the rung label column beside a program. */
  public static final int MIN_LABEL_WIDTH = 30;
}
