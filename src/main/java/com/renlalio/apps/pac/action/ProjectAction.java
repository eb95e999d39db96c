/*
 * Base of the actions that work on the open project (save, open, close, ...): a name and an icon,
 * and the job in performAction. initializeAction enables an action that is made while the program
 * runs when a project is open.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.ui.ListenableAction;

import javax.swing.Icon;

@SuppressWarnings("serial")
public abstract class ProjectAction extends ListenableAction {

  protected ProjectAction(String name) {
    super(name);
  }

  protected ProjectAction(String name, Icon icon) {
    super(name, icon);
  }

  protected void initializeAction() {
    setEnabled(PacUtils.getProject() != null);
  }
}
