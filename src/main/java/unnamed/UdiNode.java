/*
 * The project tree's UDI nodes: the "UDIs" folder (New UDI Definition, Copy from UDI Library) and
 * one node a definition (Edit UDI Definition, View, which opens the read-only program view with
 * Validate; neither opens for a locked definition).
 */
package unnamed;

import com.renlalio.apps.pac.editor.ProjectNode;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.ui.MenuAction;
import com.renlalio.common.model.udi.UDIDefinition;

import javax.swing.JPopupMenu;
import javax.swing.JTree;

public class UdiNode extends ProjectNode
{
	/**
	 * The folder node when definition is null, else the definition's node.
	 */
	public UdiNode(UDIDefinition definition)
	{
		super(definition != null ? definition : "UDIs");
	}

	private UDIDefinition getDefinition()
	{
		return getUserObject() instanceof UDIDefinition d ? d : null;
	}

	@Override
	public JPopupMenu createContextMenu(JTree tree)
	{
		JPopupMenu popup = new JPopupMenu();
		UDIDefinition definition = getDefinition();
		boolean change = PacUtils.allowsProjectChange();
		if (definition == null)
		{
			popup.add(MenuAction.create("New UDI Definition...", e -> UiHub.getInstance().newUdiDefinition(tree), change));
			popup.add(MenuAction.create("Copy from UDI Library...", e -> UiHub.getInstance().openUdiGroup(tree), change));
		}
		else
		{
			popup.add(MenuAction.create("Edit UDI Definition...", e -> UiHub.getInstance().showDefinitionDialog(tree, definition), !definition.isLocked()));
			popup.add(MenuAction.create("View", e -> openEditor(false), !definition.isLocked()));
		}
		return popup;
	}

	@Override
	public void openEditor(boolean isWorkspace)
	{
		UDIDefinition definition = getDefinition();
		if (definition != null && !definition.isLocked())
			UiHub.getInstance().viewProgram(definition);
	}
}
