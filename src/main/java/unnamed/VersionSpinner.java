/*
 * A spinner of whole version numbers between a minimum and a maximum; it tells whether its value
 * differs from the one last given with setNewValue, where no version (null) shows as 0.
 */
package unnamed;

import java.util.Objects;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class VersionSpinner extends JSpinner implements ChangeTrackable {

	private Object initialValue;

	public VersionSpinner() {
		super(new SpinnerNumberModel(Integer.valueOf(0), null, null, Integer.valueOf(1)));
	}

	private SpinnerNumberModel getNumberModel() {
		return (SpinnerNumberModel) getModel();
	}

	public void setNewValue(Integer value) {
		setValue(value == null ? Integer.valueOf(0) : value);
		initialValue = getValue();
	}

	public void setMax(int max) {
		getNumberModel().setMaximum(max);
	}

	public void setMin(int min) {
		getNumberModel().setMinimum(min);
	}

	@Override
	public boolean isValueChanged() {
		return !Objects.equals(initialValue, getValue());
	}
}
