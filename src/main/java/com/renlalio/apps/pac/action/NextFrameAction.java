/*
 * Asks the editor desktop to bring its next editor frame to the front; the desktop listens and does the work.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.ui.ListenableAction;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class NextFrameAction extends ListenableAction {

  private static final NextFrameAction INSTANCE = new NextFrameAction();

  private NextFrameAction() {
    super("Next Frame");
  }

  public static NextFrameAction getInstance() {
    return INSTANCE;
  }

  @Override
  public void performAction(ActionEvent e) {
  }

  public void execute() {
    actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) getValue(NAME)));
  }
}
