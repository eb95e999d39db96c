/*
 * A control cell, the wiring between instructions. Its subtype says which sides of the cell its
 * wires link (AdcRllElement.linkMask): left and right at the wire level, up from the row's top and
 * down to the row's bottom through the middle of the cell, which together make a rung's branches.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.CellPaintContext;
import com.renlalio.apps.pac.instwidget.ControlWidgets;
import com.renlalio.common.model.rll.AdcRllElement;

import java.awt.Color;
import java.awt.Graphics2D;

public class ControlCellHandler extends LadderCellHandler {

  public ControlCellHandler(CellPaintContext painter) {
    super(painter);
  }

  /** The links of the cell, from its shared control widget, else from its element. */
  private int getLinks() {
    if (widget instanceof ControlWidgets.ControlWidget) {
      return ((ControlWidgets.ControlWidget) widget).getLinks();
    }
    AdcRllElement e = getElement();
    return (e == null) ? 0 : e.getLinks();
  }

  @Override
  public void render(boolean selected) {
    paintBackground(selected);
    int links = getLinks();
    int mid = painter.x + painter.width / 2;
    if ((links & AdcRllElement.LINK_LEFT) != 0) {
      drawWire(painter.x, mid);
    }
    if ((links & AdcRllElement.LINK_RIGHT) != 0) {
      drawWire(mid, painter.x + painter.width);
    }
    Graphics2D g = painter.graphics;
    Color c = g.getColor();
    g.setColor(painter.settings.getWireColor());
    if ((links & AdcRllElement.LINK_DOWN) != 0) {
      g.drawLine(mid, wireY(), mid, painter.y + painter.height);
    }
    if ((links & AdcRllElement.LINK_UP) != 0) {
      g.drawLine(mid, painter.y, mid, wireY());
    }
    g.setColor(c);
  }

  /** Half a cell wide. */
  @Override
  public double getDoubleValue() {
    return 0.5;
  }

  @Override
  public int[] getPoints() {
    int links = getLinks();
    if (painter.width == DOWN) {
      return new int[] {(links & AdcRllElement.LINK_UP) != 0 ? 1 : 0, (links & AdcRllElement.LINK_DOWN) != 0 ? 1 : 0};
    }
    return new int[] {(links & AdcRllElement.LINK_LEFT) != 0 ? 1 : 0, (links & AdcRllElement.LINK_RIGHT) != 0 ? 1 : 0};
  }
}
