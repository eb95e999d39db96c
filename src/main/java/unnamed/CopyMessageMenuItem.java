/*
 * History pop-up item: copies the commit's message to the system clipboard.
 */
package unnamed;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JMenuItem;

@SuppressWarnings("serial")
public class CopyMessageMenuItem extends JMenuItem {

    public CopyMessageMenuItem(CommitInfo commit, boolean projectChanged) {
        super("Copy commit message");
        addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(commit.getMessage()), null));
    }
}
