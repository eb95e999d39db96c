/*
 * Checks that a cancelled Save As leaves unsaved-change tracking working. The project starts with
 * every task clean, the file chooser is cancelled by the answers hook, and an undoable edit made
 * afterwards must count as unsaved. The final initializeProject(null) clears the project for later
 * tests.
 */
package com.renlalio.apps.pac.action;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;

import java.awt.event.ActionEvent;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.DialogAnswers;

/**
 * Save As, its file chooser cancelled, and an edit after it.
 */
class SaveAsCancelledTest {

    @TempDir
    Path dir;

    @Test
    void anEditAfterACancelledSaveAsIsUnsaved() throws Exception {
        AdcProject project = AdcProject.NewProject();
        // Tasks start clean so that hasUnsavedChanges reflects only the cancelled save and the
        // edit after it.
        project.getTasks().forEach(t -> t.setDirty(false));
        PacUtils.projectOpened(project);
        project.setPathName(dir.resolve("No Name").toString());
        project.setLastFileName("No Name");
        try (DialogAnswers answers = new DialogAnswers(d -> {
            JFileChooser chooser = find(d.getContentPane(), JFileChooser.class);
            if (chooser != null) chooser.cancelSelection();
            return chooser != null;
        })) {
            SaveProjectAsAction.getInstance().compileProject(new ActionEvent(new JButton(), 0, "Save As"));
        }
        assertFalse(PacUtils.hasUnsavedChanges());
        AdcTag tag = new AdcTag("Level", 43);
        // The edit goes through UndoManager as a do and an undo action, the path a user's edit
        // takes; it must register as an unsaved change of its own.
        UndoManager.addActionEdit(() -> project.getTagnameDictionary().addTag(tag), () -> project.getTagnameDictionary().removeTag(tag));
        assertTrue(PacUtils.hasUnsavedChanges(), "the edit went into the cancelled save's undo step");
        PacUtils.initializeProject(null);
    }
}
