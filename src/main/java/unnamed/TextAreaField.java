/*
 * A text area over a LimitedDocument that tells whether its text differs from the value last
 * given with setNewValue (null is taken as empty text).
 */
package unnamed;

import com.renlalio.apps.ui.LimitedDocument;

import javax.swing.JTextArea;
import javax.swing.text.Document;

public class TextAreaField extends JTextArea implements ChangeTrackable {

	private String initialValue = "";

	@Override
	protected Document createDefaultModel() {
		return new LimitedDocument();
	}

	public void setNewValue(String value) {
		setText(value);
		initialValue = getText();
	}

	public Object getValue() {
		return getText();
	}

	@Override
	public boolean isValueChanged() {
		return !initialValue.equals(getText());
	}
}
