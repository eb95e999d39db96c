/*
 * A group of the task library in the project tree ("Task Library" > group), holding a node for
 * each of its library tasks; its menu adds a copy of a project task to the group, which is saved.
 */
package unnamed;

import com.renlalio.apps.pac.editor.ProjectNode;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ItemEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.ui.MenuAction;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TaskLibrary;
import com.renlalio.common.model.project.TaskLibrary.LibraryTask;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class TaskGroupNode extends ProjectNode
{
	public TaskGroupNode(TaskGroup group)
	{
		super(group);
		for (LibraryTask task : group.getLibraryTasks())
			add(new LibraryTaskNode(task));
	}

	@Override
	public String toString()
	{
		return ((TaskGroup) getUserObject()).getName();
	}

	@Override
	public JPopupMenu createContextMenu(JTree tree)
	{
		JPopupMenu popup = new JPopupMenu();
		AdcProject project = PacUtils.getProject();
		popup.add(MenuAction.create("Add Project Task...", e -> {
			Object[] tasks = project.getAllTasksOrdered().toArray();
			Object chosen = JOptionPane.showInputDialog(tree, "Task", "Add Project Task to " + this, JOptionPane.PLAIN_MESSAGE,
					null, tasks, null);
			if (chosen != null)
				addTask((AdcTask) chosen);
		}, project != null));
		return popup;
	}

	/**
	 * Adds a library copy of the task to the group and saves the group; a task name the group has
	 * is refused with a message.
	 */
	void addTask(AdcTask task)
	{
		TaskGroup group = (TaskGroup) getUserObject();
		if (group.getLibraryTasks().stream().anyMatch(t -> t.getTaskName().equalsIgnoreCase(task.getTaskName())))
		{
			ErrorDialogs.showError(AppContext.getMainFrame(), "The group " + group.getName() + " already has a task named '"
					+ task.getTaskName() + "'.", "Add Project Task");
			return;
		}
		LibraryTask libraryTask = new LibraryTask(task);
		group.add(libraryTask);
		group.initPaths();
		TaskLibrary.saveGroup(group);
		EventBus.post(new ItemEvent(new Object[] { libraryTask }, ItemEvent.Kind.ADDED));
	}

	@Override
	public boolean isDropTarget()
	{
		return true;
	}
}
