/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.Property): one row of a property
 * table: name, description, category, value class and editor, with child properties shown below
 * it when it is expanded. Subclasses hold the value.
 */
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import java.util.ArrayList;
import java.util.List;

public abstract class Property implements Expandable {

	private String name = "";
	private String description;
	private Class<?> type;
	private String category;
	private EditorContext editorContext;
	private boolean editable = true;
	private boolean expanded;
	private boolean required;
	private boolean expert;
	private Expandable parent;
	private final List<Property> children = new ArrayList<>();
	PropertyTableModel<?> model;

	protected Property() {
	}

	protected Property(String name, String description, Class<?> type, String category) {
		this.name = name;
		this.description = description;
		this.type = type;
		this.category = category;
	}

	public abstract Object getValue();

	public abstract void setValue(Object value);

	public String getName() {
		return name;
	}

	/** The names from the top row down to this one, joined by dots. */
	public String getFullName() {
		return parent instanceof Property ? ((Property) parent).getFullName() + "." + name : name;
	}

	public void setEditorContext(EditorContext editorContext) {
		this.editorContext = editorContext;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isExpert() {
		return expert;
	}

	public ConverterContext getConverterContext() {
		return null;
	}

	@Override
	public List<?> getChildren() {
		return children;
	}

	@Override
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		refresh();
	}

	@Override
	public void setParent(Expandable parent) {
		this.parent = parent;
	}

	/** Adds the properties as children from the index on, each with this as its parent. */
	public void addChildren(int index, List<? extends Property> properties) {
		children.addAll(index, properties);
		for (Property p : properties) {
			p.setParent(this);
		}
		refresh();
	}

	public void removeAllChildren() {
		List<Property> old = new ArrayList<>(children);
		children.clear();
		for (Property p : old) {
			p.setParent(null);
		}
		refresh();
	}

	/** Tells the table that a cell of this row changed. */
	public void cellUpdated(int column) {
		if (model != null) {
			int row = model.rowOf(this);
			if (row >= 0) {
				model.fireTableCellUpdated(row, column);
			}
		}
	}

	private void refresh() {
		if (model != null) {
			model.refresh();
		}
	}
}
