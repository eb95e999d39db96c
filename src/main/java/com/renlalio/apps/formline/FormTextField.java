/*
 * A text field of a form: the Swing field to lay out and the value typed into it.
 */
package com.renlalio.apps.formline;

import javax.swing.JTextField;

public class FormTextField {

    private final JTextField field;

    public FormTextField(int columns) {
        field = new JTextField(columns);
    }

    public JTextField getField() {
        return field;
    }

    // the text typed, trimmed
    public Object getValue() {
        return field.getText().trim();
    }
}
