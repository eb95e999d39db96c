/*
 * Exports one file as it existed in a given commit to a location the user picks. After refusing
 * entries marked deleted or missing, it opens a file chooser seeded with the file's working-tree
 * path and filtered by its extension, expands a chosen directory to a full file path, and asks
 * before overwriting. The file's bytes are then read from the repository for that commit, or from
 * the working copy when no commit is given, and copied to the target inside a progress task.
 */
package unnamed;

import com.renlalio.apps.ui.IconAction;
import com.renlalio.apps.ui.IconFileChooser;
import com.renlalio.apps.ui.ProgressTaskRunner;
import com.renlalio.apps.util.WindowUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;

import unnamed.StatusReport.FileStatus;
import unnamed.StatusReport.StatusEntry;

public class ExportRevisionAction extends IconAction {

    private GitRepository repository;
    private CommitInfo revision;
    private StatusEntry fileEntry;

    public ExportRevisionAction(GitRepository repository, CommitInfo revision, StatusEntry entry) {
        super("Export this file revision",
                new ImageIcon(ResourceLoader.getResource("apps/images/versioncontrol/export_file.png")));
        this.repository = repository;
        this.revision = revision;
        this.fileEntry = entry;
    }

    @Override
    public void doAction(ActionEvent e) {
        // Make sure the file wasn't deleted/missing
        if (fileEntry.getFileStatus().equals(FileStatus.DELETED)
                || fileEntry.getFileStatus().equals(FileStatus.MISSING)) {
            JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                    "The selected file is deleted or missing at this revision and cannot be exported.", "Invalid file",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Prompt for location to export file
        String defaultPath = repository.getRepositoryRoot() + File.separator + fileEntry.getFileName().replace("/", File.separator);
        IconFileChooser fileChooser = new IconFileChooser(defaultPath, ResourceLoader.getResource("apps/images/versioncontrol/export_file.png"), true);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setDialogTitle("Export copy of " + fileEntry.getBaseName());
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (f != null) {
                    // Directories always pass so the user can browse, and when the entry has no
                    // extension every file passes.
                    if (f.isDirectory() || fileEntry.getExtension().length() == 0)
                        return true;
                    else {
                        // Look for the final extension
                        int lastPeriod = f.getName().lastIndexOf(".");
                        if (lastPeriod > -1)
                            return f.getName().substring(lastPeriod)
                                    .equalsIgnoreCase(fileEntry.getExtension());
                    }
                }
                return false;
            }

            @Override
            public String getDescription() {
                return fileEntry.getExtension() + " files";
            }

        });
        fileChooser.setSelectedFile(new File(defaultPath));
        int option = fileChooser.showDialog(WindowUtils.getDialogParent(), "Export");

        // Get result of file chooser
        File chosenFile = null;
        if (option == JFileChooser.APPROVE_OPTION
                && (chosenFile = fileChooser.getSelectedFile()) != null) {
            // If this is a directory, construct the full path
            if (chosenFile.isDirectory())
                chosenFile = new File(chosenFile.getPath() + "/" + fileEntry.getBaseName());

            // Check if this file already exists
            if (chosenFile.exists()) {
                option = JOptionPane.showConfirmDialog(WindowUtils.getDialogParent(),
                        "A file already exists at that location with the same name.\n\nOverwrite the existing file?",
                        "Overwrite Existing File", JOptionPane.OK_CANCEL_OPTION);

                if (option != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            // Load file from revision history
            File revisionFile = chosenFile;
            ProgressTaskRunner.run(WindowUtils.getOwner(null),
                    "Loading file from repository...",
                    true,
                    () -> {
                        // Without a revision the working copy is exported
                        if (revision == null) {
                            try {
                                Files.copy(new File(defaultPath).toPath(), revisionFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            } catch (IOException ex) {
                                ErrorLogger.log(ex);
                            }
                            return;
                        }
                        // The object is looked up by the commit's id name and the entry's relative
                        // path; a null loader is reported through invokeLater so the dialog
                        // appears on the event dispatch thread.
                        ObjectLoader loader = repository.loadObject(
                                revision.getObjectId().getName(),
                                fileEntry.getFileName());

                        if (loader == null) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(WindowUtils.getDialogParent(),
                                    "Failed to retrieve file from repository.",
                                    "File Retrieval Failed",
                                    JOptionPane.ERROR_MESSAGE));

                            return;
                        }

                        // Copy file from repository to the chosen location
                        try (ObjectStream stream = loader.openStream()) {
                            // REPLACE_EXISTING matters because the user may already have agreed to
                            // overwrite; a copy failure is only logged, with no message shown.
                            Files.copy(stream, revisionFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ex) {
                            ErrorLogger.log(ex);
                        }
                    });
        }
    }
}
