/*
 * Opens a historical version of a project file as a temporary copy instead of touching the
 * repository's own file. The constructor looks the file up among the entries getChangedFiles
 * returns for the commit; when it is absent, the action only reports an error. On confirmation, a
 * progress task writes the commit's content to a working-directory copy named after the commit and
 * then opens that copy as the current project.
 */
package unnamed;

import com.renlalio.apps.pac.action.OpenProjectAction;
import com.renlalio.apps.ui.IconAction;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.util.WindowUtils;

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

public class OpenProjectRevisionAction extends IconAction {

    private GitRepository repository;
    private CommitInfo revision;
    private String fileName;
    private StatusEntry projectEntry;

    public OpenProjectRevisionAction(GitRepository repository, CommitInfo revision, String fileName) {
        super("Open this project version", new ImageIcon(ResourceLoader.getResource("apps/images/versioncontrol/project_file_icon.png")));
        this.repository = repository;
        this.revision = revision;
        this.fileName = fileName;

        // Search for the project entry
        projectEntry = findProjectEntry();
    }

    private StatusEntry findProjectEntry() {
        // Load the changed files of the revision and search for the entry
        for (StatusEntry entry : repository.getChangedFiles(revision.getObjectId().getName(), false).getEntries()) {
            // An exact, case-sensitive match on the repository-relative name; the first match
            // wins.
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
                "<html>This will close the current project and open a <b>temporary</b> copy of the historical version."
                        + "<br/><br/>If you save the historical version, you will be prompted to choose a save location "
                        + "inside the repository.<br/>Saving over this project will revert this project to the historical "
                        + "version, but commit history will be kept."
                        + (localProjectChanged
                                ? "<br/><br/><font color='red'><b>WARNING</b></font>: There are uncommitted changes to this "
                                        + "project that will be lost if you save over this project<br/>with the historical version.</html>"
                                : "</html>"),
                "Historical Project Version", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (option == JOptionPane.OK_OPTION) {
            ProgressTaskRunner.run(WindowUtils.getOwner(null),
                    "Loading project revision...",
                    true,
                    () -> {
                        // Set the filename to be the full path to the working directory, then subdirectories specified
                        // in the commit
                        String directory = projectEntry.getDirectory();
                        // The name is the first eight characters of the commit id, an underscore
                        // and the base name, placed under the working directory plus the entry's
                        // directory with no separator added between those two; for an id starting
                        // "abcdef12", directory "lines/" and base "Plant.pac" this gives working
                        // directory + "/lines/abcdef12_Plant.pac". Git id names are 40 characters,
                        // so the substring is always in range.
                        String projectFile = revision.getObjectId().getName().substring(0, 8) + "_"
                                + projectEntry.getBaseName();
                        File workingFile = new File(
                                ProjectFileIo.getWorkingDirectory().getPath() + "/" +
                                        directory +
                                        projectFile);

                        // Make sure the directory structure for this exists
                        workingFile.mkdirs();

                        // Load file from revision
                        ObjectLoader objectLoader = repository.loadObject(revision.getObjectId().getName(),
                                projectEntry.getFileName());

                        // A null loader means the content could not be retrieved; the dialog is
                        // posted with invokeLater so it appears on the event dispatch thread.
                        if (objectLoader == null) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                                    "Failed to retrieve file from repository.",
                                    "File Retrieval Failed",
                                    JOptionPane.ERROR_MESSAGE));

                            return;
                        }

                        // Copy object stream to file
                        try (ObjectStream stream = objectLoader.openStream()) {
                            // REPLACE_EXISTING lets the same revision be opened again over an
                            // earlier copy; opening is queued only after the copy succeeds, and an
                            // IOException is logged and reported to the user.
                            Files.copy(stream, workingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                            // File is saved, now open it
                            SwingUtilities.invokeLater(() -> openFile(workingFile));

                        } catch (IOException ex) {
                            ErrorLogger.log(ex);
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                                    "Failed to write the temporary copy of the project revision.",
                                    "File Retrieval Failed",
                                    JOptionPane.ERROR_MESSAGE));
                        }
                    });
        }
    }

    private void openFile(File file) {
        // Builds an OpenProjectAction for the copy's path and fires it at once, passing null as
        // the event.
        new OpenProjectAction(file.getPath()).actionPerformed(null);
    }
}
