/*
 * A context-menu item naming the tree node it was opened on: with no text of its own it shows the
 * selected node's description; it may be shown disabled, as a title.
 */
package unnamed;

import com.renlalio.apps.pac.editor.ProjectNode;

import javax.swing.JMenuItem;
import javax.swing.JTree;

public class NodeMenuItem extends JMenuItem
{
	public NodeMenuItem(JTree tree, String text, boolean enabled)
	{
		super(text);
		if (text == null || text.isEmpty())
		{
			Object node = tree.getSelectionPath() == null ? null : tree.getSelectionPath().getLastPathComponent();
			setText(node instanceof ProjectNode pn ? pn.getDescription() : String.valueOf(node));
		}
		setEnabled(enabled);
	}
}
