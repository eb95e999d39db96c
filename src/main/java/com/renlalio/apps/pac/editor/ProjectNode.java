/*
 * A node of the project tree. The tree asks each node for its context menu, its icon and tooltip,
 * whether it can be selected, edited or dropped on, and hands it the editor opening, deletion and
 * removal it asks for; the defaults here suit a plain folder node. treeMenuListener is the tree's
 * mouse handling that shows a node's menu and opens its editor.
 */
package com.renlalio.apps.pac.editor;

import com.renlalio.common.datatransfer.types.TransferType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ProjectNode extends DefaultMutableTreeNode {

    public ProjectNode(Object userObject) {
        super(userObject);
    }

    /**
     * The node that a tree's context-menu action was chosen for: the selected node of the tree the
     * menu was shown on; null when there is none.
     */
    public static ProjectNode getActionNode(ActionEvent e) {
        Component c = e.getSource() instanceof Component source ? source : null;
        while (c != null && !(c instanceof JTree)) {
            c = c instanceof JPopupMenu menu ? menu.getInvoker() : c.getParent();
        }
        TreePath path = c == null ? null : ((JTree) c).getSelectionPath();
        return path != null && path.getLastPathComponent() instanceof ProjectNode node ? node : null;
    }

    /**
     * The project tree's mouse handling for its ProjectNodes: the popup trigger selects the node
     * and shows its context menu; a double click opens its editor.
     */
    public static MouseListener treeMenuListener(JTree tree) {
        return new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (e.getClickCount() == 2 && path != null && path.getLastPathComponent() instanceof ProjectNode node) {
                    node.openEditor(false);
                }
            }

            private void popup(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (!e.isPopupTrigger() || path == null || !(path.getLastPathComponent() instanceof ProjectNode node)) {
                    return;
                }
                tree.setSelectionPath(path);
                JPopupMenu menu = node.createContextMenu(tree);
                if (menu != null) {
                    menu.show(tree, e.getX(), e.getY());
                }
            }
        };
    }

    public boolean isEditable() {
        return false;
    }

    /** The node's context menu in the tree; null for none. */
    public JPopupMenu createContextMenu(JTree tree) {
        return null;
    }

    /** Opens the node's editor, in the workspace or a dialog. */
    public void openEditor(boolean isWorkspace) {
    }

    public void onDelete(ActionEvent e) {
    }

    /** The group node this node belongs to. */
    public ProjectNode getGroupParent() {
        return (ProjectNode) getParent();
    }

    public Icon getIcon() {
        return null;
    }

    public String getToolTipText() {
        return null;
    }

    public boolean isDropTarget() {
        return false;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isMonitoring() {
        return false;
    }

    /** Called after the tree model changed, so the node can follow. */
    public void onModelUpdate(DefaultTreeModel model) {
    }

    /** The kind of data the node gives when dragged or copied; null for none. */
    public TransferType getDataTransferType() {
        return null;
    }

    /** Takes the node's item out of the project or library when the node leaves the tree. */
    public void removeNode(JTree tree, TreePath path) {
    }

    public String getDescription() {
        return toString();
    }
}
