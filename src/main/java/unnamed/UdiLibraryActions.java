/*
 * Undoable changes between the UDI library and the project. GroupAddAction copies a group's
 * definitions into the project's UDIs; it is refused (CannotRedoException) when the project already
 * has a UDI of one of their names, and the user is told so the first time.
 */
package unnamed;

import com.renlalio.apps.pac.undoedits.UndoEditBase;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ItemEvent;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.UDILibrary.UDIGroup;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.undo.CannotRedoException;

public class UdiLibraryActions
{
	public static class GroupAddAction extends UndoEditBase
	{
		private final List<UDIDefinition> copies;
		private boolean told;

		/**
		 * The definitions are copied now, so later changes in the library do not reach the project.
		 */
		public GroupAddAction(UDIGroup group)
		{
			copies = group.getUDIDefs().stream().map(UDIDefinition::clone).collect(Collectors.toList());
		}

		@Override
		public boolean isSignificant()
		{
			return !copies.isEmpty();
		}

		@Override
		public void redo()
		{
			UDIDataManager manager = UDIDataManager.getInstance();
			String clashes = copies.stream().map(UDIDefinition::getName).filter(n -> manager.getUDIDefinition(n) != null)
					.collect(Collectors.joining("\n"));
			if (!clashes.isEmpty())
			{
				if (!told)
				{
					told = true;
					ErrorDialogs.showError(AppContext.getMainFrame(), "The project already has UDIs of these names:\n" + clashes,
							"Copy UDIs to Project");
				}
				throw new CannotRedoException();
			}
			manager.getUDIDefs().addAll(copies);
			super.redo();
			EventBus.post(new ItemEvent(copies.toArray(), ItemEvent.Kind.ADDED));
		}

		@Override
		public void undo()
		{
			UDIDataManager.getInstance().getUDIDefs().removeAll(copies);
			super.undo();
			EventBus.post(new ItemEvent(copies.toArray(), ItemEvent.Kind.DELETED));
		}
	}
}
