/*
 * The "Task Library" folder of the project tree: a node for each group of the task library, and
 * the menu that starts a new group or opens a group's .adtkl file into the library.
 */
package unnamed;

import com.renlalio.apps.pac.editor.ProjectNode;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ItemEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.ui.MenuAction;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.TaskLibrary;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TaskLibraryNode extends ProjectNode
{
	public TaskLibraryNode()
	{
		super("Task Library");
		for (TaskGroup group : TaskLibrary.getInstance().getTaskGroups())
			add(new TaskGroupNode(group));
	}

	@Override
	public JPopupMenu createContextMenu(JTree tree)
	{
		JPopupMenu popup = new JPopupMenu();
		popup.add(TaskMenuActions.getInstance().createAction());
		popup.add(MenuAction.create("Open Library Group...", e -> openGroup(tree), true));
		return popup;
	}

	private static void openGroup(JTree tree)
	{
		JFileChooser chooser = new JFileChooser(TaskLibrary.getLastStoreFolder());
		chooser.setFileFilter(new FileNameExtensionFilter("Task library groups", "adtkl"));
		if (chooser.showOpenDialog(tree) == JFileChooser.APPROVE_OPTION)
			openGroup(chooser.getSelectedFile());
	}

	/**
	 * Reads the group from its file into the library; a file that holds none, or a group whose
	 * name the library has, is refused with a message.
	 */
	static void openGroup(File file)
	{
		TaskGroup group = new CsvFormats().readTaskGroup(file.getPath());
		try
		{
			if (group == null)
				throw new IllegalArgumentException(file.getName() + " holds no task library group.");
			TaskLibrary.getInstance().add(group);
		}
		catch (IllegalArgumentException ex)
		{
			ErrorDialogs.showError(AppContext.getMainFrame(), ex.getMessage(), "Open Library Group");
			return;
		}
		TaskLibrary.setLastStoreFolder(file.getParent());
		EventBus.post(new ItemEvent(new Object[] { group }, ItemEvent.Kind.ADDED));
	}
}
