/*
 * Stand-in for JIDE's commercial grid part (com.jidesoft.grid.HierarchicalTable): a table whose
 * rows, where the HierarchicalTableModel allows, expand into a child component that the component
 * factory builds from getChildValueAt and that is shown under the row's cells. A click on the
 * +/- box at the left of the first column (or a double click, when enabled) opens and closes a row.
 * Cells take the look that getCellStyleAt gives them.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class HierarchicalTable extends JTable {

	private static final int BOX = 9;
	private static final int MARGIN = 14;

	private final Map<Integer, Component> children = new TreeMap<>();
	private HierarchicalTableComponentFactory componentFactory;
	private boolean doubleClickEnabled = true;
	private Color marginBackground = Color.white;

	public HierarchicalTable(TableModel model) {
		super(model);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e))
					return;
				int row = rowAtPoint(e.getPoint());
				if (row < 0)
					return;
				Rectangle r = getCellRect(row, 0, false);
				boolean onBox = columnAtPoint(e.getPoint()) == convertColumnIndexToView(0) && e.getX() < r.x + MARGIN
						&& e.getY() < r.y + HierarchicalTable.super.getRowHeight();
				if (onBox || (doubleClickEnabled && e.getClickCount() == 2))
					toggleRow(row);
			}
		});
	}

	public void setComponentFactory(HierarchicalTableComponentFactory componentFactory) {
		this.componentFactory = componentFactory;
	}

	public void setDoubleClickEnabled(boolean enabled) {
		doubleClickEnabled = enabled;
	}

	/** This table renders each cell with its own renderer only; there is no manager to turn off. */
	public void setCellRendererManagerEnabled(boolean enabled) {
	}

	/** This table does not sort, so it shows no sort-order numbers either way. */
	public void setShowSortOrderNumber(boolean show) {
	}

	public Color getMarginBackground() {
		return marginBackground;
	}

	public void setMarginBackground(Color color) {
		marginBackground = color;
		repaint();
	}

	/** The look of one cell; null leaves the renderer's own. */
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
		return null;
	}

	private boolean isExpandable(int row) {
		return getModel() instanceof HierarchicalTableModel m && m.isHierarchical(row) && m.isExpandable(row);
	}

	public boolean isExpanded(int row) {
		return children.containsKey(row);
	}

	/** The component an expanded row opened into, or null. */
	public Component getChildComponentAt(int row) {
		return children.get(row);
	}

	/** The height of the row's own cells, without the component it opened into. */
	public int getActualRowHeight(int row) {
		return isExpanded(row) ? getRowHeight() : getRowHeight(row);
	}

	public void expandRow(int row) {
		if (isExpanded(row) || !isExpandable(row) || componentFactory == null)
			return;
		Object value = ((HierarchicalTableModel) getModel()).getChildValueAt(row);
		Component child = componentFactory.createChildComponent(this, value, row);
		if (child == null)
			return;
		children.put(row, child);
		add(child);
		revalidate();
		repaint();
	}

	public void collapseRow(int row) {
		Component child = children.remove(row);
		if (child == null)
			return;
		remove(child);
		setRowHeight(row, getRowHeight());
		if (componentFactory != null)
			componentFactory.destroyChildComponent(this, child, row);
		revalidate();
		repaint();
	}

	private void toggleRow(int row) {
		if (isExpanded(row))
			collapseRow(row);
		else
			expandRow(row);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// rows may have moved: the open children no longer match them
		if (children != null)
			for (Integer row : children.keySet().toArray(new Integer[0]))
				collapseRow(row);
		super.tableChanged(e);
	}

	@Override
	public void doLayout() {
		super.doLayout();
		int base = getRowHeight();
		int width = getWidth();
		for (Map.Entry<Integer, Component> entry : children.entrySet()) {
			int row = entry.getKey();
			Component child = entry.getValue();
			int height = child.getPreferredSize().height;
			if (getRowHeight(row) != base + height)
				setRowHeight(row, base + height);
			Rectangle r = getCellRect(row, 0, true);
			child.setBounds(0, r.y + base, width, height);
			child.validate();
		}
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		CellStyle style = getCellStyleAt(row, column);
		if (style != null) {
			if (style.getBackground() != null && !isRowSelected(row))
				c.setBackground(style.getBackground());
			if (style.getHorizontalAlignment() >= 0 && c instanceof JLabel label)
				label.setHorizontalAlignment(style.getHorizontalAlignment());
		}
		if (c instanceof JLabel label)
			label.setVerticalAlignment(JLabel.TOP);
		if (convertColumnIndexToModel(column) == 0 && c instanceof JComponent jc)
			jc.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, MARGIN, 0, 0), jc.getBorder()));
		return c;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int col = convertColumnIndexToView(0);
		if (col < 0)
			return;
		Rectangle clip = g.getClipBounds();
		int base = getRowHeight();
		for (int row = 0; row < getRowCount(); row++) {
			if (!isExpandable(row))
				continue;
			Rectangle r = getCellRect(row, col, false);
			if (clip != null && !clip.intersects(r))
				continue;
			int x = r.x + (MARGIN - BOX) / 2;
			int y = r.y + (base - BOX) / 2;
			g.setColor(Color.white);
			g.fillRect(x, y, BOX, BOX);
			g.setColor(Color.gray);
			g.drawRect(x, y, BOX, BOX);
			g.setColor(Color.black);
			g.drawLine(x + 2, y + BOX / 2, x + BOX - 2, y + BOX / 2);
			if (!isExpanded(row))
				g.drawLine(x + BOX / 2, y + 2, x + BOX / 2, y + BOX - 2);
		}
	}
}
