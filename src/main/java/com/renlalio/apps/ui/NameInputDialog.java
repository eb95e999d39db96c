/*
 * A modal dialog asking for one name. OK runs the validator with the typed name; when the
 * validator throws IllegalArgumentException the dialog stays open for another try. getName is the
 * accepted name, null when the dialog was cancelled or closed.
 */
package com.renlalio.apps.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Builds a modal prompt whose text field uses the caller's Document, so any limits that Document
 * sets apply while typing. OK and Enter in the field both lead to accept, which stores the typed
 * text in name before the validator runs, so the validator can read it through getName. Cancel and
 * closing the window dispose the dialog and leave name null.
 */
public class NameInputDialog extends JDialog {

    private final JTextField field;
    /**
     * Takes no argument; it reads the candidate through getName and rejects it by throwing
     * IllegalArgumentException.
     */
    private Runnable validator;
    private String name;

    public NameInputDialog(Window owner, String title, String prompt, Document line) {
        this(owner, title, prompt, line, null);
    }

    public NameInputDialog(Window owner, String title, String prompt, Document line, String initialName) {
        // Application modality makes setVisible(true) block the caller until the dialog is
        // disposed, so getName can be read right after.
        super(owner, title, ModalityType.APPLICATION_MODAL);
        field = new JTextField(line, initialName, 24);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> accept());
        field.addActionListener(e -> accept());
        cancel.addActionListener(e -> {
            name = null;
            dispose();
        });
        JPanel center = new JPanel(new BorderLayout(0, 4));
        center.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        center.add(new JLabel(prompt), BorderLayout.NORTH);
        center.add(field, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    public void setValidator(Runnable validator) {
        this.validator = validator;
    }

    /**
     * Overrides Component.getName, so the component's own name property is hidden behind the
     * entered text.
     */
    @Override
    public String getName() {
        return name;
    }

    private void accept() {
        name = field.getText();
        try {
            if (validator != null) {
                validator.run();
            }
            dispose();
        } catch (IllegalArgumentException ex) {
            // A rejected entry is never reported, and the dialog stays open for another try.
            name = null;
        }
    }
}
