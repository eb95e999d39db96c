/*
 * Turns on the autoExportCsv preference, creates a new project holding one tag that is not marked
 * savable, and runs Save As. A DialogAnswers hook picks the base name "plant" in the temporary
 * directory in any dialog that holds a file chooser. The test then reads the two CSV files named
 * from that base. Tear-down removes the preference and clears the system's project, so later tests
 * don't inherit either.
 */
package com.renlalio.apps.pac.action;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;

import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.DialogAnswers;

/**
 * Saving with the automatic CSV export on writes the tags beside the project in both layouts.
 */
class AutoCsvExportTest {

    private static final Preferences PREFS = Preferences.userNodeForPackage(AppDefaults.class);

    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        PREFS.remove("autoExportCsv");
        AdcSystem.setProject(null);
    }

    @Test
    void saveWritesTheBasicAndExtendedCsvFiles() throws Exception {
        PREFS.putBoolean("autoExportCsv", true);
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.setPathName(dir.resolve("No Name").toString());
        project.setLastFileName("No Name");
        project.setSavable(false);
        assertTrue(project.getTagnameDictionary().addTag(new AdcTag("Level", 43)));
        // The hook reports whether it found a file chooser in the dialog, approving the selection
        // only when it did.
        try (DialogAnswers answers = new DialogAnswers(d -> {
            JFileChooser chooser = find(d.getContentPane(), JFileChooser.class);
            if (chooser != null) {
                chooser.setSelectedFile(dir.resolve("plant").toFile());
                chooser.approveSelection();
            }
            return chooser != null;
        })) {
            SaveProjectAsAction.getInstance().compileProject(new ActionEvent(new JButton(), 0, "Save As"));
        }
        // Both files take the chosen base name plus a layout suffix and are written in the same
        // directory.
        String basic = Files.readString(dir.resolve("plant_Basic.csv"));
        String extended = Files.readString(dir.resolve("plant_Extended.csv"));
        assertTrue(basic.contains("\"Level\""), basic);
        // The extended file must also hold the quoted text "S32", which the basic file is not
        // checked for.
        assertTrue(extended.contains("\"Level\"") && extended.contains("\"S32\""), extended);
    }
}
