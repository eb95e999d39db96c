/*
 * A tool bar button made from an ActionSpec: its icon with the tooltip, or its label when the
 * icon is blank.
 */
package com.renlalio.apps.ui;

import javax.swing.Icon;
import javax.swing.JButton;

import unnamed.ActionSpec;

public class ToolbarButton extends JButton {

    public ToolbarButton(ActionSpec spec) {
        Icon icon = spec.getIcon();
        if (icon != null && icon.getIconWidth() > 0) {
            setIcon(icon);
        } else {
            setText(spec.getName());
        }
        setToolTipText(spec.getToolTip());
        setFocusable(false);
    }
}
