/*
 * History pop-up item: after the user confirms, checks out the commit, so every file of the
 * repository's working tree is as it was then (HEAD is left detached at the commit), and opens the
 * current project again from its file.
 */
package unnamed;

import com.renlalio.apps.pac.action.OpenProjectAction;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.util.WindowUtils;
import com.renlalio.common.model.project.AdcProject;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.eclipse.jgit.api.errors.GitAPIException;

@SuppressWarnings("serial")
public class CheckoutMenuItem extends JMenuItem {

    public CheckoutMenuItem(GitRepository repository, CommitInfo commit, boolean projectChanged) {
        super("Checkout this commit");
        addActionListener(e -> checkout(repository, commit));
    }

    private void checkout(GitRepository repository, CommitInfo commit) {
        int option = JOptionPane.showConfirmDialog(WindowUtils.getDialogParent(),
                "<html>This will set every file of the repository to its state at this commit."
                        + "<br/>Uncommitted changes to those files may be lost.</html>",
                "Checkout Commit", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            repository.git.checkout().setName(commit.getObjectId().getName()).call();
        } catch (GitAPIException ex) {
            ErrorLogger.log(ex);
            JOptionPane.showMessageDialog(WindowUtils.getDialogParent(), "The checkout failed: " + ex.getMessage(),
                    "Checkout Failed", JOptionPane.ERROR_MESSAGE);
            return;
        }
        AdcProject project = PacUtils.getCurrentProject();
        if (project != null) {
            new OpenProjectAction(project.getPathName()).actionPerformed(null);
        }
    }
}
