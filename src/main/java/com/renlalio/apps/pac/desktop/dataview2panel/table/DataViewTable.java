/*
 * The table of a data view: a hierarchical table over a DataViewTableModel whose rows may open
 * into child tables (the parameters of a UDI call). The selection models of a table and all its
 * children join one group, so one row is selected in the whole view.
 */
package com.renlalio.apps.pac.desktop.dataview2panel.table;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.grid.TreeLikeHierarchicalPanel;

import java.awt.Component;

@SuppressWarnings("serial")
public class DataViewTable extends HierarchicalTable {

	private final DataViewTableModel dataModel;

	/**
	 * The top table of a view, over a JumpTableModel.
	 */
	public DataViewTable(ListSelectionModelGroup group) {
		this(new DataViewTableModel.JumpTableModel(), group);
	}

	public DataViewTable(DataViewTableModel model, ListSelectionModelGroup group) {
		super(model);
		this.dataModel = model;
		group.add(getSelectionModel());
		setComponentFactory(new HierarchicalTableComponentFactory() {
			@Override
			public Component createChildComponent(HierarchicalTable table, Object value, int rowIndex) {
				return new TreeLikeHierarchicalPanel(new DataViewTable((DataViewTableModel) value, group));
			}

			@Override
			public void destroyChildComponent(HierarchicalTable table, Component component, int rowIndex) {
				if (component instanceof TreeLikeHierarchicalPanel panel && panel.getComponent(0) instanceof DataViewTable child) {
					group.remove(child.getSelectionModel());
				}
			}
		});
	}

	public DataViewTableModel getDataModel() {
		return dataModel;
	}

	/**
	 * Draws the values again, in this table and its open children.
	 */
	public void refreshData() {
		for (int row = 0; row < getRowCount(); row++) {
			refreshRow(row);
		}
	}

	/**
	 * Draws the row again, and the table it opened into.
	 */
	public void refreshRow(int row) {
		Component child = getChildComponentAt(row);
		if (child instanceof TreeLikeHierarchicalPanel panel && panel.getComponent(0) instanceof DataViewTable table) {
			table.refreshData();
		}
		repaint(getCellRect(row, 0, true).union(getCellRect(row, getColumnCount() - 1, true)));
	}
}
