/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.TreeLikeHierarchicalPanel): holds a
 * child component of a HierarchicalTable indented from the left, as a tree shows a child level.
 */
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class TreeLikeHierarchicalPanel extends JPanel {

	public TreeLikeHierarchicalPanel(Component child) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 20, 2, 0));
		add(child, BorderLayout.CENTER);
	}
}
