/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.Expandable): a row of a tree-like
 * table that holds child rows and may be expanded to show them.
 */
package com.jidesoft.grid;

import java.util.List;

public interface Expandable {

	List<?> getChildren();

	boolean isExpanded();

	void setExpanded(boolean expanded);

	void setParent(Expandable parent);
}
