/*
 * Replaces a project file in the working tree with its content from a chosen commit and reopens
 * it. The entry is found among the commit's changed files when the action is built; unfound,
 * deleted or missing entries are refused, and the user must confirm, with an extra warning when
 * the file has uncommitted changes. A progress task then closes the current project on the event
 * dispatch thread, overwrites the repository's file with the historical bytes, and opens the
 * result.
 */
package unnamed;

import com.renlalio.apps.pac.action.CloseProjectAction;
import com.renlalio.apps.pac.action.OpenProjectAction;
import com.renlalio.apps.ui.IconAction;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.util.WindowUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;

import unnamed.StatusReport.FileStatus;
import unnamed.StatusReport.StatusEntry;

public class RevertProjectRevisionAction extends IconAction {

    private GitRepository repository;
    private CommitInfo revision;
    private String fileName;
    private StatusEntry projectEntry;

    public RevertProjectRevisionAction(GitRepository repository, CommitInfo revision, String fileName) {
        super("Revert to this project version",
                new ImageIcon(ResourceLoader.getResource("apps/images/versioncontrol/project_file_revert_icon.png")));
        this.repository = repository;
        this.revision = revision;
        this.fileName = fileName;

        // Search for the project entry
        projectEntry = findProjectEntry();
    }

    /**
     * Called once from the constructor; returns the first entry whose relative name equals
     * fileName exactly, or null, which doAction reports as not found.
     */
    private StatusEntry findProjectEntry() {
        // Load the changed files of the revision and search for the entry
        for (StatusEntry entry : repository.getChangedFiles(revision.getObjectId().getName(), false).getEntries()) {
            if (entry.getFileName().equals(fileName))
                return entry;
        }

        return null;
    }

    @Override
    public void doAction(ActionEvent e) {
        // Check that we found the file in the revision
        if (projectEntry == null) {
            JOptionPane.showMessageDialog(WindowUtils.getDialogParent(), "The project file could not be found:\n\n" + fileName,
                    "Invalid file", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Make sure the file wasn't deleted/missing
        if (projectEntry.getFileStatus().equals(FileStatus.DELETED)
                || projectEntry.getFileStatus().equals(FileStatus.MISSING)) {
            JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                    "The selected file is deleted or missing at this revision and cannot be viewed.", "Invalid file",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Confirm with user
        boolean localProjectChanged = repository.checkModified(fileName, true);
        int option = JOptionPane.showConfirmDialog(WindowUtils.getMainFrame(),
                "<html>This will close the current project and replace its file on disk with the chosen historical version."
                        + "<br/>No other files in the repository will be affected."
                        + (localProjectChanged
                                ? "<br/><br/><font color='red'><b>WARNING</b></font>: There are uncommitted changes to the project "
                                        + "that will be lost if you proceed without committing.</html>"
                                : "</html>"),
                "Historical Project Version", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (option == JOptionPane.OK_OPTION) {
            // The target is the tracked file itself: repository root, a separator, and the
            // relative name left as given.
            File workingFile = new File(repository.getRepositoryRoot() + "/" + fileName);

            ProgressTaskRunner.run(WindowUtils.getOwner(null),
                    "Loading project revision...",
                    true,
                    () -> {
                        // Load file from revision
                        ObjectLoader objectLoader = repository.loadObject(revision.getObjectId().getName(),
                                projectEntry.getFileName());

                        // A null loader stops the task before the project is closed, and the error
                        // is shown on the event dispatch thread.
                        if (objectLoader == null) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                                    "Failed to retrieve file from repository.",
                                    "File Retrieval Failed",
                                    JOptionPane.ERROR_MESSAGE));

                            return;
                        }

                        // Copy object stream to file
                        try (ObjectStream stream = objectLoader.openStream()) {
                            // invokeAndWait holds this task until the current project has been
                            // closed on the event dispatch thread, so the file is only overwritten
                            // after the close; the stream is already open here, so closing happens
                            // only once content is available.
                            SwingUtilities.invokeAndWait(() -> revertProject());
                            Files.copy(stream, workingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                            // File is saved, now open it
                            SwingUtilities.invokeLater(() -> openFile(workingFile));

                        } catch (Exception ex) {
                            // Exception is caught rather than IOException because invokeAndWait
                            // also throws InterruptedException and InvocationTargetException; any
                            // failure, including one during the copy after the close, is logged
                            // and reported to the user.
                            ErrorLogger.log(ex);
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                                    "Failed to write the project revision to disk:\n\n" + workingFile.getPath(),
                                    "Revert Failed",
                                    JOptionPane.ERROR_MESSAGE));
                        }
                    });
        }
    }

    /**
     * Fires the shared CloseProjectAction with this action as the event source; it is only called
     * through invokeAndWait, so it runs on the event dispatch thread.
     */
    private void revertProject() {
        // Close the current project before its file is replaced
        CloseProjectAction.getInstance().actionPerformed(new ActionEvent(this, 0, "Revert Project Revision"));
    }

    private void openFile(File file) {
        new OpenProjectAction(file.getPath()).actionPerformed(null);
    }
}
