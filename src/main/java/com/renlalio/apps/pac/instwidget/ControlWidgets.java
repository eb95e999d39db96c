/*
 * The shared widgets of the ladder's control cells, one per subtype: a control's subtype names its
 * wires (AdcRllElement.CONNECTOR, VERTICAL, BRANCH_UP, a link mask), and its widget tells the control cell
 * handler which sides of the cell those wires link.
 */
package com.renlalio.apps.pac.instwidget;

import com.renlalio.common.model.rll.AdcRllElement;

import java.util.HashMap;
import java.util.Map;

public class ControlWidgets {

  private static final Map<Integer, ControlWidget> widgets = new HashMap<>();

  /**
   * The shared widget of the subtype, made on first use.
   */
  public static synchronized ControlWidget forSubType(int subType) {
    return widgets.computeIfAbsent(subType, ControlWidget::new);
  }

  public static class ControlWidget {

    private final int links;

    private ControlWidget(int subType) {
      this.links = AdcRllElement.linkMask(subType);
    }

    /** The sides the wires link, as AdcRllElement.LINK_UP, LINK_RIGHT, LINK_DOWN and LINK_LEFT bits. */
    public int getLinks() {
      return links;
    }
  }
}
