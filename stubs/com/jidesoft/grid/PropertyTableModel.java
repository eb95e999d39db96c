/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.PropertyTableModel): a two-column
 * table (name, value) of properties, where an expanded property shows its children in the rows
 * below it.
 */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class PropertyTableModel<T extends Property> extends AbstractTableModel {

	private final List<T> originalProperties = new ArrayList<>();
	private final List<Property> rows = new ArrayList<>();

	public void setOriginalProperties(List<T> properties) {
		originalProperties.clear();
		originalProperties.addAll(properties);
		refresh();
	}

	/** The top properties, or with all set every property of the tree, parents first. */
	@SuppressWarnings("unchecked")
	public List<T> getOriginalProperties(boolean all) {
		List<T> list = new ArrayList<>();
		for (T p : originalProperties) {
			list.add(p);
			if (all) {
				collect(p, (List<Property>) list, false);
			}
		}
		return list;
	}

	public Property getPropertyAt(int row) {
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	/** The property with the given full name anywhere in the tree; null when there is none. */
	public Property getProperty(String fullName) {
		for (Property p : getOriginalProperties(true)) {
			if (p.getFullName().equals(fullName)) {
				return p;
			}
		}
		return null;
	}

	public ConverterContext getConverterContextAt(int row, int column) {
		Property p = getPropertyAt(row);
		return p == null ? null : p.getConverterContext();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "Name" : "Value";
	}

	@Override
	public Object getValueAt(int row, int column) {
		Property p = rows.get(row);
		return column == 0 ? p.getName() : p.getValue();
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 1 && rows.get(row).isEditable();
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		rows.get(row).setValue(value);
		fireTableCellUpdated(row, column);
	}

	int rowOf(Property p) {
		return rows.indexOf(p);
	}

	/** Lays the rows out again: each top property, and the children of the expanded ones. */
	void refresh() {
		rows.clear();
		for (T p : originalProperties) {
			rows.add(p);
			p.model = this;
			collect(p, rows, true);
		}
		fireTableDataChanged();
	}

	private void collect(Property parent, List<Property> into, boolean expandedOnly) {
		if (expandedOnly && !parent.isExpanded()) {
			return;
		}
		for (Object c : parent.getChildren()) {
			Property child = (Property) c;
			child.model = this;
			into.add(child);
			collect(child, into, expandedOnly);
		}
	}
}
