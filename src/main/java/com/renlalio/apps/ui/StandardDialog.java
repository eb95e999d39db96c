/*
 * A dialog with the content above and a row of buttons along the bottom: a default button that
 * Enter presses, a cancel button that Escape presses, and a result the dialog sets before it
 * closes (false until then).
 */
package com.renlalio.apps.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class StandardDialog extends BaseDialog {

    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private boolean result;

    public StandardDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal, true);
        buttonPanel.setBorder(new EmptyBorder(5, 10, 10, 10));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    public void addButton(JButton button) {
        buttonPanel.add(button);
    }

    public void setDefaultButton(JButton button) {
        registerDefaultButton(button);
    }

    public void setCancelButton(JButton button) {
        registerCancelButton(button);
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public boolean getResult() {
        return result;
    }
}
