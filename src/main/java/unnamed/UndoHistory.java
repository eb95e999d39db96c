/*
 * The HMI editor's undo history: its actions are done and recorded in the program's undo steps,
 * inside whatever group is open.
 */
package unnamed;

import com.renlalio.apps.undo.UndoManager;

public class UndoHistory {

  private UndoHistory() {
  }

  public static void record(UndoAction action) {
    UndoManager.addEdit(action);
  }
}
