/*
 * History pop-up item: shows the commit on the web page of the current project's repository, the
 * one its "origin" remote names (https://host/owner/repo/commit/<id>), in the system's browser.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.util.WindowUtils;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Opens a commit's web page in the system browser: on click, open reads the "origin" URL from the
 * repository at the current project's version-control path, webAddress turns it into a web
 * address, and "/commit/" plus the commit id is appended. With no origin remote an information
 * message is shown instead; any exception on the way is logged and reported in an error message.
 */
@SuppressWarnings("serial")
public class OpenInBrowserMenuItem extends JMenuItem {

    public OpenInBrowserMenuItem(CommitInfo commit, boolean projectChanged) {
        super("Open commit in browser");
        addActionListener(e -> open(commit));
    }

    private void open(CommitInfo commit) {
        try {
            GitRepository repository = GitRepositories.openRepository(PacUtils.getCurrentProject().getVersionControlPath());
            // Null when the repository config has no url under remote "origin".
            String remote = repository.repository.getConfig().getString("remote", "origin", "url");
            if (remote == null) {
                JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                        "The repository has no 'origin' remote to show the commit on.", "Open in Browser",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // A malformed address fails in the URI constructor and lands in the catch below.
            Desktop.getDesktop().browse(new URI(webAddress(remote) + "/commit/" + commit.getObjectId().getName()));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            JOptionPane.showMessageDialog(WindowUtils.getDialogParent(), "The commit could not be shown: " + ex.getMessage(),
                    "Open in Browser", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** git@host:owner/repo.git and https://host/owner/repo.git both give https://host/owner/repo. */
    private static String webAddress(String remote) {
        String address = remote.endsWith(".git") ? remote.substring(0, remote.length() - 4) : remote;
        if (address.startsWith("git@")) {
            address = "https://" + address.substring(4).replaceFirst(":", "/");
        }
        return address;
    }
}
