/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.EditorContext): names the cell
 * editor that a property's value is edited with.
 */
package com.jidesoft.grid;

public class EditorContext {

	private final String name;

	public EditorContext(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
