/*
 * A group of radio buttons, each standing for one value: the value is that of the selected
 * button, and setting a value selects its button.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class DependentButtonGroup extends ButtonGroup implements DependentControl {

    private final List<AbstractButton> valueButtons = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /**
     * Gives each button the value at the same index of the values list.
     */
    public void setButtonValues(List<? extends AbstractButton> buttons, List<?> buttonValues) {
        if (buttons.size() != buttonValues.size()) {
            throw new IllegalArgumentException("one value per button");
        }
        valueButtons.clear();
        values.clear();
        valueButtons.addAll(buttons);
        values.addAll(buttonValues);
    }

    /** The value of the selected button, null when none is selected. */
    @Override
    public Object getValue() {
        for (int i = 0; i < valueButtons.size(); i++) {
            if (valueButtons.get(i).isSelected()) {
                return values.get(i);
            }
        }
        return null;
    }

    /** Selects the button of the value; a value of no button clears the selection. */
    @Override
    public void setValue(Object value) {
        int i = values.indexOf(value);
        if (i < 0) {
            clearSelection();
        } else {
            valueButtons.get(i).setSelected(true);
        }
    }
}
