/*
 * The text of a one-line form field that takes at most a given number of characters: typing or
 * pasting beyond the limit keeps only what still fits.
 */
package com.renlalio.apps.formline;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MaxLengthFormLine extends PlainDocument {

    private final int maxLength;

    public MaxLengthFormLine(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        int room = maxLength - getLength();
        if (room > 0) {
            super.insertString(offset, str.length() > room ? str.substring(0, room) : str, a);
        }
    }
}
