/*
 * An undoable change of one gadget property on a set of gadgets, given as its forward and its
 * reverse action.
 */
package unnamed;

import com.renlalio.apps.undo.UndoEdit;

import java.util.List;

public class UndoAction extends UndoEdit {

  private final Runnable forward;
  private final Runnable reverse;
  private final Tag tag;
  private final List<Gadget> gadgets;

  public UndoAction(Runnable forward, Runnable reverse, Tag tag, List<Gadget> gadgets) {
    this.forward = forward;
    this.reverse = reverse;
    this.tag = tag;
    this.gadgets = gadgets;
  }

  @Override
  public void redo() {
    forward.run();
    super.redo();
  }

  @Override
  public void undo() {
    reverse.run();
    super.undo();
  }

  @Override
  public String toString() {
    return tag.getName() + " of " + gadgets.size() + " gadget(s)";
  }
}
