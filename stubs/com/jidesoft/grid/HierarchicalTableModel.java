/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.HierarchicalTableModel): a table model
 * whose rows may open into a child; getChildValueAt gives the value that the table's component
 * factory turns into the child component.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface HierarchicalTableModel extends TableModel {

	boolean hasChild(int rowIndex);

	boolean isHierarchical(int rowIndex);

	Object getChildValueAt(int rowIndex);

	boolean isExpandable(int rowIndex);
}
