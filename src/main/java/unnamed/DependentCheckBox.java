/*
 * A check box whose value is whether it is checked.
 */
package unnamed;

import javax.swing.JCheckBox;

public class DependentCheckBox extends JCheckBox implements DependentControl {

    private static final long serialVersionUID = 1L;

    public DependentCheckBox(String text) {
        super(text);
    }

    @Override
    public Object getValue() {
        return Boolean.valueOf(isSelected());
    }

    /** Checks the box for Boolean.TRUE; anything else leaves it unchecked. */
    @Override
    public void setValue(Object value) {
        setSelected(Boolean.TRUE.equals(value));
    }
}
