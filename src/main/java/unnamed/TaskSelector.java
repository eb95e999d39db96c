/*
 * Lets the user pick one of the open project's tasks; the chosen task is posted as a
 * ProgramSourceEvent so the editor desktop shows it.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;

import javax.swing.JOptionPane;

public class TaskSelector {

	private static final TaskSelector instance = new TaskSelector();

	public static TaskSelector getInstance() {
		return instance;
	}

	public void open() {
		AdcProject project = PacUtils.getProject();
		if (project == null || project.getTasks().isEmpty()) {
			return;
		}
		AdcTask[] tasks = project.getTasks().toArray(new AdcTask[0]);
		Object chosen = JOptionPane.showInputDialog(AppContext.getMainFrame(), "Task:", "Open Editor",
				JOptionPane.PLAIN_MESSAGE, null, tasks, tasks[0]);
		if (chosen != null) {
			EventBus.post(new ViewEvents.ProgramSourceEvent(ViewEvents.ProgramSourceEvent.Type.LOCATION, chosen));
		}
	}
}
