/*
 * A dialog with a row of buttons along its bottom, right-aligned; the caller fills the content
 * pane's centre. One button can be the default (Enter) and one the cancel button (Escape).
 */
package com.renlalio.apps.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ButtonDialog extends JDialog {

    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

    public ButtonDialog(Window parent, String title, boolean modal, boolean resizable) {
        super(parent, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setResizable(resizable);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    public void addButton(JButton button) {
        buttonPanel.add(button);
    }

    public void setDefaultButton(JButton button) {
        getRootPane().setDefaultButton(button);
    }

    /**
     * Escape presses the button.
     */
    public void setCancelButton(JButton button) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                button.doClick();
            }
        });
    }
}
