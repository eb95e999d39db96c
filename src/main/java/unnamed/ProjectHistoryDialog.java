/*
 * A window holding a ProjectHistoryPanel. Made with no arguments it shows the current project's
 * history with all its pop-up actions (the Version Control menu's Project History). Made for a
 * path and repository it shows that file's history read-only and lets the user pick a commit:
 * getSelectedCommit is the commit selected when Select was pressed, null otherwise.
 */
package unnamed;

import com.renlalio.apps.ui.StandardDialog;
import com.renlalio.apps.util.AppContext;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;

@SuppressWarnings("serial")
public class ProjectHistoryDialog extends StandardDialog {

    private final ProjectHistoryPanel panel;
    private CommitInfo selectedCommit;

    public ProjectHistoryDialog() {
        this(new ProjectHistoryPanel(), "Project History");
        JButton close = new JButton("Close");
        close.addActionListener(e -> close());
        addButton(close);
        setCancelButton(close);
    }

    public ProjectHistoryDialog(String path, GitRepository repository) {
        this(new ProjectHistoryPanel(path, repository, true), "Select a Commit");
        JButton select = new JButton("Select");
        select.addActionListener(e -> {
            selectedCommit = panel.getSelectedCommit();
            setResult(selectedCommit != null);
            close();
        });
        addButton(select);
        setDefaultButton(select);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> close());
        addButton(cancel);
        setCancelButton(cancel);
    }

    private ProjectHistoryDialog(ProjectHistoryPanel panel, String title) {
        super(AppContext.getMainWindow(), title, true);
        this.panel = panel;
        getContentPane().add(panel);
        setPreferredSize(new Dimension(800, 600));
        pack();
        setLocationRelativeTo(getOwner());
        panel.restoreState();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    public CommitInfo getSelectedCommit() {
        return selectedCommit;
    }

    /** Keeps the panel's layout for the next time and closes. */
    private void close() {
        panel.saveState();
        dispose();
    }
}
