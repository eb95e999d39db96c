/*
 * Base of the program's dialogs: an owner window, a title, modality and whether it can be resized;
 * a default button that Enter presses and a cancel button that Escape presses.
 */
package com.renlalio.apps.ui;

import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class BaseDialog extends JDialog {

    public BaseDialog(Frame owner, String title, boolean modal, boolean resizable) {
        super(owner, title, modal);
        setResizable(resizable);
    }

    public BaseDialog(java.awt.Window owner, String title, boolean modal, boolean resizable) {
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setResizable(resizable);
    }

    /**
     * A dialog shown before anything sized it takes its preferred size.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible && getWidth() == 0 && getHeight() == 0) {
            pack();
        }
        super.setVisible(visible);
    }

    public void registerDefaultButton(JButton button) {
        getRootPane().setDefaultButton(button);
    }

    public void registerCancelButton(JButton button) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                button.doClick();
            }
        });
    }
}
