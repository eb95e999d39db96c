/*
 * Asks the editor desktop to open the selected task's editor; the desktop listens and does the work.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.ui.ListenableAction;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class OpenEditorAction extends ListenableAction {

  private static final OpenEditorAction INSTANCE = new OpenEditorAction();

  private OpenEditorAction() {
    super("Open Editor");
  }

  public static OpenEditorAction getInstance() {
    return INSTANCE;
  }

  @Override
  public void performAction(ActionEvent e) {
  }

  public void execute() {
    actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) getValue(NAME)));
  }
}
