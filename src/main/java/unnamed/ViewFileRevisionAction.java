/*
 * Shows a file from the repository in the system's default application. With no revision it opens
 * the working-tree file directly; otherwise, after refusing entries deleted or missing at that
 * revision, a progress task copies the commit's content to a working-directory file and opens that
 * copy.
 */
package unnamed;

import com.renlalio.apps.ui.IconAction;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.util.WindowUtils;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;

import unnamed.StatusReport.FileStatus;
import unnamed.StatusReport.StatusEntry;

public class ViewFileRevisionAction extends IconAction {

    private GitRepository repository;
    private CommitInfo revision;
    private StatusEntry fileEntry;

    public ViewFileRevisionAction(GitRepository repository, CommitInfo revision, StatusEntry fileEntry) {
        super("View this file revision",
                new ImageIcon(ResourceLoader.getResource("apps/images/versioncontrol/view_file.png")));
        this.repository = repository;
        this.revision = revision;
        this.fileEntry = fileEntry;
    }

    @Override
    public void doAction(ActionEvent e) {
        // Without a revision, open the working copy
        if (revision == null) {
            openInDesktop(new File(repository.getRepositoryRoot() + "/" + fileEntry.getFileName()));
            return;
        }
        // Make sure the file wasn't deleted/missing
        if (fileEntry.getFileStatus().equals(FileStatus.DELETED)
                || fileEntry.getFileStatus().equals(FileStatus.MISSING)) {
            JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                    "The selected file is deleted or missing at this revision and cannot be viewed.", "Invalid file",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ProgressTaskRunner.run(WindowUtils.getOwner(null),
                "Loading file from repository...",
                true,
                () -> {
                    // Load file from repository while showing a progress dialog
                    // Set the filename to be the start of the commit hash, then the basename
                    String workingFileName = revision.getObjectId().getName().substring(0, 8) + "_"
                            + fileEntry.getBaseName();
                    File workingFile = new File(
                            ProjectFileIo.getWorkingDirectory().getPath() + "/" +
                                    workingFileName);
                    ObjectLoader objectLoader = repository.loadObject(revision.getObjectId().getName(),
                            fileEntry.getFileName());

                    // A null loader is reported on the event dispatch thread through invokeLater,
                    // and no file is written.
                    if (objectLoader == null) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                                "Failed to retrieve file from repository.",
                                "File Retrieval Failed",
                                JOptionPane.ERROR_MESSAGE));

                        return;
                    }

                    // Copy object stream to file
                    try (ObjectStream stream = objectLoader.openStream()) {
                        // REPLACE_EXISTING overwrites any copy left from viewing the same revision
                        // before; opening is queued only after the copy completes.
                        Files.copy(stream, workingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                        // File is saved, now open it
                        SwingUtilities.invokeLater(() -> openInDesktop(workingFile));

                    } catch (IOException ex) {
                        ErrorLogger.log(ex);
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                                "Failed to write the temporary copy of the file revision.",
                                "File Retrieval Failed",
                                JOptionPane.ERROR_MESSAGE));
                    }
                });
    }

    /**
     * Desktop.open launches the application associated with the file; an IOException, thrown for
     * example when no application is associated, or an UnsupportedOperationException, thrown where
     * the system has no desktop to open files with, is only logged.
     */
    private void openInDesktop(File file) {
        try {
            Desktop.getDesktop().open(file);
        } catch (IOException | UnsupportedOperationException e) {
            ErrorLogger.log(e);
        }
    }
}
