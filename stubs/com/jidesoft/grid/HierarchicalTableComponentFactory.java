/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.HierarchicalTableComponentFactory):
 * builds the component shown under an expanded row of a HierarchicalTable, and is told when it goes.
 */
package com.jidesoft.grid;

import java.awt.Component;

public interface HierarchicalTableComponentFactory {

	Component createChildComponent(HierarchicalTable table, Object value, int rowIndex);

	void destroyChildComponent(HierarchicalTable table, Component component, int rowIndex);
}
