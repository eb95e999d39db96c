/*
 * History pop-up item: asks for a name and tags the commit with it in the current project's
 * repository.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.util.WindowUtils;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.eclipse.jgit.revwalk.RevWalk;

@SuppressWarnings("serial")
public class TagMenuItem extends JMenuItem {

    public TagMenuItem(CommitInfo commit, boolean projectChanged) {
        super("Tag this commit...");
        addActionListener(e -> tag(commit));
    }

    private void tag(CommitInfo commit) {
        // A cancelled input dialog returns null, and a blank name is treated the same way, so
        // nothing is tagged in either case.
        String name = JOptionPane.showInputDialog(WindowUtils.getDialogParent(), "Tag name:", "Tag Commit",
                JOptionPane.QUESTION_MESSAGE);
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        try {
            GitRepository repository = GitRepositories.openRepository(PacUtils.getCurrentProject().getVersionControlPath());
            // The tag command needs a parsed commit object rather than a bare id, so the id is
            // parsed in a RevWalk, which try-with-resources closes afterwards.
            try (RevWalk walk = new RevWalk(repository.repository)) {
                // Only the trimmed name reaches the tag; an invalid name or one already in use
                // makes call() throw into the catch below.
                repository.git.tag().setName(name.trim()).setObjectId(walk.parseCommit(commit.getObjectId())).call();
            }
        } catch (Exception ex) {
            // Every failure, including opening the repository, is logged and reported in a dialog
            // instead of escaping the menu action.
            ErrorLogger.log(ex);
            JOptionPane.showMessageDialog(WindowUtils.getDialogParent(), "The commit could not be tagged: " + ex.getMessage(),
                    "Tag Failed", JOptionPane.ERROR_MESSAGE);
        }
    }
}
