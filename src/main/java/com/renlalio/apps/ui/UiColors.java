/*
 * Colours the views share.
 */
package com.renlalio.apps.ui;

import java.awt.Color;

public class UiColors {

    public static final Color BORDER_COLOR = Color.GRAY;
}
