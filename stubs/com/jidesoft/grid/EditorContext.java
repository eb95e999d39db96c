/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.EditorContext): the cell editor
 * that a property's value is edited with; nothing here makes one, so properties are given null.
 */
package com.jidesoft.grid;

public class EditorContext {
}
