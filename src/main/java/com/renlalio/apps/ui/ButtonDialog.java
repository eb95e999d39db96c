/*
 * A dialog with a row of buttons along its bottom, right-aligned; the caller fills the content
 * pane's centre. One button can be the default (Enter) and one the cancel button (Escape).
 */
package com.renlalio.apps.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonDialog extends BaseDialog {

    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

    public ButtonDialog(Window parent, String title, boolean modal, boolean resizable) {
        super(parent, title, modal, resizable);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    public void addButton(JButton button) {
        buttonPanel.add(button);
    }

    public void setDefaultButton(JButton button) {
        registerDefaultButton(button);
    }

    /**
     * Escape presses the button.
     */
    public void setCancelButton(JButton button) {
        registerCancelButton(button);
    }
}
