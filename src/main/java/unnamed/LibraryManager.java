/*
 * Manages the UDI definitions of the project and the groups of the UDI library: opens a group's
 * file, checks new UDI names, renames and adds definitions undoably, and tells the views (through
 * an ItemEvent) when a definition or a library group changed.
 */
package unnamed;

import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ItemEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.UDILibrary.UDIGroup;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

import java.io.File;
import java.util.List;

public class LibraryManager
{
	private static final LibraryManager instance = new LibraryManager();

	public static LibraryManager getInstance()
	{
		return instance;
	}

	/**
	 * Reads a library group from its .udi file; null when the file holds none.
	 */
	public UDIGroup openGroup(File file)
	{
		UDIGroup group = new UdiFileManager().loadLibraryGroup(file);
		if (group != null && group.getStore() == null)
			group.setStore(file.getPath());
		return group;
	}

	/**
	 * A UDI name must be a valid type name (letters, digits, underscores, not starting with a
	 * digit) that no project UDI has yet, ignoring case. The user is told why a name is refused.
	 */
	public boolean validateName(String name)
	{
		String error = null;
		if (!DataTypeCheck.isValidTagName(name, false, false))
			error = "'" + name + "' is not a valid UDI name.\nA name holds letters, digits and underscores and does not start with a digit.";
		else if (UDIDataManager.getInstance().getUDIDefinition(name) != null)
			error = "A UDI named '" + name + "' already exists.";
		if (error != null)
		{
			ErrorDialogs.showError(AppContext.getMainFrame(), error, "Invalid UDI Name");
			return false;
		}
		return true;
	}

	/**
	 * Renames the definition as an undoable edit; the same name changes nothing.
	 */
	public void rename(UDIDefinition definition, String newName)
	{
		String oldName = definition.getName();
		if (newName.equals(oldName))
			return;
		UndoManager.addActionEdit(() -> {
			definition.setName(newName);
			changed(definition);
		}, () -> {
			definition.setName(oldName);
			changed(definition);
		});
	}

	/**
	 * Adds the definition to the project's UDIs as an undoable edit.
	 */
	public void addDefinition(UDIDefinition definition)
	{
		List<UDIDefinition> defs = UDIDataManager.getInstance().getUDIDefs();
		UndoManager.addActionEdit(() -> {
			defs.add(definition);
			EventBus.post(new ItemEvent(new Object[] { definition }, ItemEvent.Kind.ADDED));
		}, () -> {
			defs.remove(definition);
			EventBus.post(new ItemEvent(new Object[] { definition }, ItemEvent.Kind.DELETED));
		});
	}

	/**
	 * Tells the views that the library group's content changed.
	 */
	public void update(UDIGroup group)
	{
		EventBus.post(new ItemEvent(new Object[] { group }, ItemEvent.Kind.CHANGED));
	}

	private static void changed(UDIDefinition definition)
	{
		EventBus.post(new ItemEvent(new Object[] { definition }, ItemEvent.Kind.CHANGED));
	}
}
