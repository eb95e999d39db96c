/*
 * The column header above a grid view: one header cell per grid column, drawn by the grid's
 * resolver as column -1 - c (the header handler), at the column's place and width.
 */
package com.renlalio.apps.grid;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class GridHeader extends JComponent {

  private final GridView grid;

  public GridHeader(GridView grid) {
    this.grid = grid;
  }

  /** Sizes the header to the grid's width at the current scale and repaints it. */
  public void update() {
    Dimension size = new Dimension(grid.getPreferredSize().width, (int) (GridMetrics.HEADER_HEIGHT * grid.getScale()));
    setPreferredSize(size);
    setSize(size);
    revalidate();
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (!grid.isPaintable()) {
      return;
    }
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      Font font = g2.getFont();
      g2.setFont(font.deriveFont((float) (font.getSize2D() * grid.getScale())));
      g2.setColor(getForeground());
      Rectangle clip = g2.getClipBounds();
      LadderCellResolver resolver = grid.getResolver();
      resolver.paint(g2);
      for (int c = 0; c < grid.getColumnCount(); c++) {
        int x = grid.getColumnX(c);
        int w = grid.getColumnWidth(c);
        if (clip != null && (x + w <= clip.x || x >= clip.x + clip.width)) {
          continue;
        }
        resolver.updateCell(0, -1 - c, x, 0, w, getHeight(), 0, 0);
      }
      resolver.paint(null);
    } finally {
      g2.dispose();
    }
  }
}
