/*
 * The gadgets selected in the HMI editor, which every property row reads, and the gadgets placed
 * at each cell of the page's grid.
 */
package com.renlalio.apps.pac.desktop.htmleditor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Gadget;

public class SelectionProvider {

  private static final SelectionProvider instance = new SelectionProvider();

  private final List<Gadget> selected = new ArrayList<>();
  private final Map<Point, List<Gadget>> cells = new HashMap<>();

  public static SelectionProvider getInstance() {
    return instance;
  }

  public List<Gadget> getSelectedWidgets() {
    return new ArrayList<>(selected);
  }

  public void setSelectedWidgets(List<Gadget> gadgets) {
    selected.clear();
    selected.addAll(gadgets);
  }

  /** The gadgets placed at a cell of the page; empty when there are none. */
  public List<Gadget> getSelectedWidgets(int row, int col) {
    return new ArrayList<>(cells.getOrDefault(new Point(col, row), new ArrayList<>()));
  }

  public void place(Gadget gadget, int row, int col) {
    cells.computeIfAbsent(new Point(col, row), p -> new ArrayList<>()).add(gadget);
  }
}
