/*
 * Adds a new ladder task, with the first free name TaskN, to the open project and announces it on the EventBus, so the editor
 * desktop opens a frame for it.
 */
package com.renlalio.apps.pac.action;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.ui.ListenableAction;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class NewTaskAction extends ListenableAction {

  private static final NewTaskAction INSTANCE = new NewTaskAction();

  private NewTaskAction() {
    super("New Task");
  }

  public static NewTaskAction getInstance() {
    return INSTANCE;
  }

  @Override
  public void performAction(ActionEvent e) {
    AdcProject project = PacUtils.getProject();
    if (project == null) {
      return;
    }
    int n = project.getTasks().size() + 1;
    while (project.findTask("Task" + n) != null) {
      n++;
    }
    AdcTask task = new AdcTask("Task" + n, "Task" + n, "");
    project.addTask(task);
    EventBus.post(new ViewEvents.ProgramSourceEvent(ViewEvents.ProgramSourceEvent.Type.ADDED, task));
  }

  public void execute() {
    actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) getValue(NAME)));
  }
}
