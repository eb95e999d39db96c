/*
 * A project tree node for an item with a name and comment (its properties): the item is the
 * node's user object, and the node's label is its name.
 */
package unnamed;

import com.renlalio.apps.pac.editor.ProjectNode;

import javax.swing.JTree;

public abstract class TreeNodeBase extends ProjectNode
{
	protected TreeNodeBase(Object userObject)
	{
		super(userObject);
	}

	public NodeProperties getProperties()
	{
		return new NodeProperties(toString(), null);
	}

	/** Takes the properties the user gave in the Properties dialog. */
	public abstract void applyProperties(JTree tree, NodeProperties props);

	/**
	 * Whether the name in props may be used under parent; the user is told when not.
	 */
	public boolean isNameAvailable(NodeProperties props, ProjectNode parent)
	{
		return true;
	}
}
