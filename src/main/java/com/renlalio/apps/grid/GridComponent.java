/*
 * Base of the grid components a GridScrollPane shows: they tell their listeners when their size
 * changed ("size", the views beside them must follow) or when they only need drawing again
 * ("draw"); the event's source is that word. update brings the component up to date with its
 * model and settings, with relayout when cell sizes may have changed.
 */
package com.renlalio.apps.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public abstract class GridComponent extends JComponent {

  public static final String SIZE = "size";
  public static final String DRAW = "draw";

  private final List<ChangeListener> gridListeners = new ArrayList<>();

  public void addGridListener(ChangeListener l) {
    gridListeners.add(l);
  }

  protected void fireGridChanged(String what) {
    ChangeEvent e = new ChangeEvent(what);
    for (ChangeListener l : new ArrayList<>(gridListeners)) {
      l.stateChanged(e);
    }
  }

  public abstract void update(boolean relayout);

  public void update() {
    update(false);
  }
}
