/*
 * A one-line text field that takes at most a set number of characters and tells whether its text
 * differs from the value last given with setNewValue (null is taken as empty text).
 */
package unnamed;

import com.renlalio.apps.ui.LimitedDocument;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class TextInputField extends JTextField implements ChangeTrackable {

	private String initialValue = "";

	@Override
	protected Document createDefaultModel() {
		return new LimitedDocument();
	}

	public void setMaxLength(int maxLength) {
		((LimitedDocument) getDocument()).setMaxLength(maxLength);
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
