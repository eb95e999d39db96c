/*
 * A combo box over a list of items. Items can be shown disabled (they are drawn grey and cannot be
 * chosen), null can be allowed as a choice, and a value set with setNewValue is remembered so
 * isValueChanged tells whether the user chose another one since.
 */
package unnamed;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

@SuppressWarnings("serial")
public class LadderScrollPane extends JComboBox<Object> {

	private final Set<Object> disabledItems = new HashSet<>();
	private boolean allowNull;
	private Object initialValue;

	public LadderScrollPane() {
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				c.setEnabled(!disabledItems.contains(value));
				return c;
			}
		});
	}

	/**
	 * Replaces the items; the selection stays when the selected item is still among them.
	 */
	public void setItems(List<?> items) {
		Object selected = getSelectedItem();
		removeAllItems();
		if (allowNull) {
			addItem(null);
		}
		items.forEach(this::addItem);
		if (selected != null && items.contains(selected)) {
			setSelectedItem(selected);
		}
	}

	/**
	 * The items of a key list, as setItems.
	 */
	public void setKeys(List<?> keys) {
		setItems(keys);
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	/**
	 * The items that cannot be chosen: an Object[] of them, one item, or null for none.
	 */
	public void setDisabledItems(Object items) {
		disabledItems.clear();
		if (items instanceof Object[] array) {
			disabledItems.addAll(Arrays.asList(array));
		} else if (items != null) {
			disabledItems.add(items);
		}
		repaint();
	}

	/**
	 * A disabled item, or null when null is not allowed, is not taken.
	 */
	@Override
	public void setSelectedItem(Object item) {
		if ((disabledItems != null && disabledItems.contains(item)) || (item == null && !allowNull && getItemCount() > 0)) {
			return;
		}
		super.setSelectedItem(item);
	}

	/**
	 * Selects the value and remembers it as the one isValueChanged compares with.
	 */
	public void setNewValue(Object value) {
		setSelectedItem(value);
		initialValue = getSelectedItem();
	}

	public boolean isValueChanged() {
		return !Objects.equals(initialValue, getSelectedItem());
	}
}
