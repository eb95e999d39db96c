/*
 * A text document that takes no more than a maximum number of characters; text typed or pasted
 * beyond it is cut off. A maximum of 0 or less means no limit.
 */
package com.renlalio.apps.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedDocument extends PlainDocument {

    private int maxLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str != null && maxLength > 0) {
            int room = maxLength - getLength();
            if (room <= 0) {
                return;
            }
            if (str.length() > room) {
                str = str.substring(0, room);
            }
        }
        super.insertString(offs, str, a);
    }
}
