/*
 * The ladder grid of an editor: the grid view of a program source's ladder program with the
 * user's hand on it. A press selects the cell under the mouse (with Shift it stretches the
 * selection to it, dragging does the same), a double click or Enter opens the cell (the
 * instruction's editor, which edits through this grid as its GridEditor), and the arrow keys move the selection (with Shift they stretch it); Ctrl+Home and
 * Ctrl+End go to the first and last rung. stepUp and stepDown zoom in and out by one scale step.
 */
package com.renlalio.apps.grid;

import com.renlalio.apps.pac.editor.instruction.InstructionEditor;
import com.renlalio.apps.pac.editor.ladder.LadderModel;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.datatransfer.TransferAdapter;
import com.renlalio.common.model.instruction.AdcInst_NULL;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.Component;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

import unnamed.TagDictionary;

@SuppressWarnings("serial")
public class GridTable extends GridView implements GridEditor {

  public GridTable(ProgramSource source, GridSettings settings, TransferAdapter transfer) {
    super(new LadderModel(source), settings);
    if (transfer != null) {
      setTransferHandler(transfer);
    }
    setFocusable(true);
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        int row = rowAtY(e.getY());
        int col = columnAtX(e.getX());
        if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount()) {
          return;
        }
        if (e.isShiftDown()) {
          getSelection().extendTo(row, col);
        } else if (e.getClickCount() == 2) {
          openCell(row, col);
        } else {
          getSelection().selectCell(row, col);
        }
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        int row = Math.max(0, Math.min(rowAtY(e.getY()), getRowCount() - 1));
        int col = Math.max(0, Math.min(columnAtX(e.getX()), getColumnCount() - 1));
        if (!getSelection().isEmpty()) {
          getSelection().extendTo(row, col);
        }
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);

    InputMap keys = getInputMap(WHEN_FOCUSED);
    bindMove(keys, KeyEvent.VK_UP, -1, 0);
    bindMove(keys, KeyEvent.VK_DOWN, 1, 0);
    bindMove(keys, KeyEvent.VK_LEFT, 0, -1);
    bindMove(keys, KeyEvent.VK_RIGHT, 0, 1);
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK), "firstRow");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK), "lastRow");
    keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "activate");
    getActionMap().put("firstRow", action(e -> moveTo(0, Math.max(getSelection().getLeadColumn(), 1), false)));
    getActionMap().put("lastRow", action(e -> moveTo(getRowCount() - 1, Math.max(getSelection().getLeadColumn(), 1), false)));
    getActionMap().put("activate", action(e -> {
      if (!getSelection().isEmpty() && getSelection().getLeadColumn() >= 0) {
        openCell(getSelection().getLeadRow(), getSelection().getLeadColumn());
      }
    }));
  }

  private static AbstractAction action(java.util.function.Consumer<ActionEvent> body) {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        body.accept(e);
      }
    };
  }

  private void bindMove(InputMap keys, int key, int dRow, int dCol) {
    String name = "move" + key;
    keys.put(KeyStroke.getKeyStroke(key, 0), name);
    keys.put(KeyStroke.getKeyStroke(key, InputEvent.SHIFT_DOWN_MASK), name + "+");
    getActionMap().put(name, action(e -> moveBy(dRow, dCol, false)));
    getActionMap().put(name + "+", action(e -> moveBy(dRow, dCol, true)));
  }

  /** Moves the lead cell by rows and columns, within the grid; from no selection it starts at the first cell. */
  private void moveBy(int dRow, int dCol, boolean extend) {
    GridSelection sel = getSelection();
    if (sel.isEmpty()) {
      moveTo(0, 1, false);
      return;
    }
    moveTo(sel.getLeadRow() + dRow, Math.max(sel.getLeadColumn(), 0) + dCol, extend);
  }

  private void moveTo(int row, int col, boolean extend) {
    if (getRowCount() == 0) {
      return;
    }
    row = Math.max(0, Math.min(row, getRowCount() - 1));
    col = Math.max(0, Math.min(col, getColumnCount() - 1));
    if (extend) {
      getSelection().extendTo(row, col);
    } else {
      getSelection().selectCell(row, col);
    }
    scrollRectToVisible(getCellRect(row, col));
  }

  /**
   * Opens a cell: the editor of the instruction in it (a placeholder cell stands for the
   * instruction above that it belongs to) while the program may be edited; when there is no
   * editor or it was cancelled, the cell's handler is activated instead.
   */
  public void openCell(int row, int col) {
    AdcRllRung rung = (AdcRllRung) getModel().getRowData(row);
    AdcInstruction inst = (rung == null || col < 1) ? null : rung.getInstruction(col - 1);
    if (inst instanceof AdcInst_NULL) {
      AdcRllRung owner = (AdcRllRung) getModel().getRowData(row - ((AdcInst_NULL) inst).getPosition());
      inst = (owner == null) ? null : owner.getInstruction(col - 1);
    }
    if (inst == null || !getModel().isMutable() || !InstructionEditor.edit(this, inst)) {
      getResolver().activateAt(row, col);
    }
  }

  @Override
  public Component getEditorParent() {
    return this;
  }

  @Override
  public TagDictionary getTagDictionary() {
    return AdcSystem.getTagDictionary();
  }

  /**
   * Puts the edited instruction into the cell that holds the original, as one undoable edit that
   * brings the grid up to date both ways; false when the program may not be edited or does not
   * hold the original.
   */
  @Override
  public boolean replaceInstruction(AdcInstruction original, AdcInstruction edited) {
    if (!getModel().isMutable()) {
      return false;
    }
    AdcRllProgram program = (AdcRllProgram) getModel().getProgram();
    for (int r = 0; r < program.sizeOfRungs(); r++) {
      List<AdcRllElement> cells = program.getRung(r).getElements();
      for (int c = 0; c < cells.size(); c++) {
        if (cells.get(c) != null && cells.get(c).getInstruction() == original) {
          int row = r;
          int col = c;
          AdcRllElement before = cells.get(c);
          AdcRllElement after = new AdcRllElement(edited);
          UndoManager.addActionEdit(() -> {
            program.setElement(row, col, after);
            update();
          }, () -> {
            program.setElement(row, col, before);
            update();
          });
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public LadderModel getModel() {
    return (LadderModel) super.getModel();
  }

  /** Zooms in one scale step. */
  public void stepUp() {
    getSettings().setScale(Math.min(GridMetrics.MAX_SCALE, getSettings().getScale() + GridMetrics.SCALE_STEP));
  }

  /** Zooms out one scale step. */
  public void stepDown() {
    getSettings().setScale(Math.max(GridMetrics.MIN_SCALE, getSettings().getScale() - GridMetrics.SCALE_STEP));
  }
}
