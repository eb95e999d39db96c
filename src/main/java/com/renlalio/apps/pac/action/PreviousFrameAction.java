/*
 * Asks the editor desktop to bring its previous editor frame to the front; the desktop listens and does the work.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.ui.ListenableAction;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class PreviousFrameAction extends ListenableAction {

  private static final PreviousFrameAction INSTANCE = new PreviousFrameAction();

  private PreviousFrameAction() {
    super("Previous Frame");
  }

  public static PreviousFrameAction getInstance() {
    return INSTANCE;
  }

  @Override
  public void performAction(ActionEvent e) {
  }

  public void execute() {
    actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) getValue(NAME)));
  }
}
