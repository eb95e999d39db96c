/*
 * Colours the views share.
 */
package com.renlalio.apps.ui;

import java.awt.Color;

public class UiColors {

    public static final Color BORDER_COLOR = Color.GRAY;

    /**
     * A colour a little off the given one, for stripes over it: darker for a light colour, lighter
     * for a dark one.
     */
    public static Color shade(Color c) {
        int step = (c.getRed() + c.getGreen() + c.getBlue() > 3 * 128) ? -16 : 16;
        return new Color(clamp(c.getRed() + step), clamp(c.getGreen() + step), clamp(c.getBlue() + step));
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
