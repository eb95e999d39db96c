/*
 * Task library commands of the project tree's menus: createAction gives New Library Group, which
 * adds an empty task group, stored beside the others, to the task library.
 */
package unnamed;

import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ItemEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.TaskLibrary;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class TaskMenuActions
{
	private static final TaskMenuActions instance = new TaskMenuActions();

	public static TaskMenuActions getInstance()
	{
		return instance;
	}

	public Action createAction()
	{
		return new AbstractAction("New Library Group...")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String name = JOptionPane.showInputDialog(AppContext.getMainFrame(), "Group Name", "New Library Group",
						JOptionPane.PLAIN_MESSAGE);
				if (name != null)
					addGroup(name.trim());
			}
		};
	}

	/**
	 * Adds and saves a group of that name; a bad or used name is refused with a message.
	 */
	void addGroup(String name)
	{
		if (!com.renlalio.apps.pac.util.NameUtil.isValidName(name))
		{
			ErrorDialogs.showError(AppContext.getMainFrame(), "'" + name + "' is not a valid group name.", "New Library Group");
			return;
		}
		TaskGroup group = new TaskGroup();
		group.setName(name);
		group.setStore(TaskLibrary.getLastStoreFolder() + File.separator + name + ".adtkl");
		try
		{
			TaskLibrary.getInstance().add(group);
		}
		catch (IllegalArgumentException ex)
		{
			ErrorDialogs.showError(AppContext.getMainFrame(), ex.getMessage(), "New Library Group");
			return;
		}
		TaskLibrary.saveGroup(group);
		EventBus.post(new ItemEvent(new Object[] { group }, ItemEvent.Kind.ADDED));
	}
}
