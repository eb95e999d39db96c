package com.renlalio.apps.pac.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.apps.pac.desktop.htmleditor.WhatsNewDialog;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import unnamed.DialogAnswers;
import unnamed.ProfileIO;
import unnamed.ProjectFileManager;

/**
 * What the running program does once its desktop is made: it asks about projects of another
 * version, and shows What's New.
 */
class DesktopStartTest {

    @TempDir
    Path dir;

    /** A project file saved as if by the given version of the program. */
    private String savedAs(String name, String version) throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.setPathName(dir.resolve(name + ".adpro").toString());
        assertEquals(0, new ProjectFileManager().saveProject(project));
        Path parts = dir.resolve(name);
        assertEquals(0, ProfileIO.extractTo(project.getPathName(), ProfileIO.FileKind.PROJECT, parts.toString()));
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(parts.resolve("program.pld").toFile())) {
            props.loadFromXML(in);
        }
        props.setProperty("PROJ_VER", version);
        try (FileOutputStream out = new FileOutputStream(parts.resolve("program.pld").toFile())) {
            props.storeToXML(out, null);
        }
        assertEquals(0, ProfileIO.packTo(parts.toString(), project.getPathName(), ProfileIO.FileKind.PROJECT));
        AdcSystem.setProject(null);
        return project.getPathName();
    }

    @Test
    void olderProjectIsOfferedConversionAndANewerOneIsRefused() throws Exception {
        String older = savedAs("old", "0.9.0.0"), newer = savedAs("new", "9.0.0.0");
        PacDesktop.getInstance();
        try (DialogAnswers answers = new DialogAnswers(d -> {
            JOptionPane pane = find(d.getContentPane(), JOptionPane.class);
            if (pane == null) return false;
            pane.setValue(d.getTitle().equals("Convert Project") ? "No" : (Object) JOptionPane.NO_OPTION);
            return true;
        })) {
            assertNotNull(new ProjectFileManager().openProject(older));
            assertTrue(answers.seen.contains("Convert Project"), answers.seen.toString());
            new com.renlalio.apps.pac.action.OpenProjectAction(newer).performAction(null);
            assertTrue(answers.seen.contains("Unsupported Version"), answers.seen.toString());
            assertNull(PacUtils.getProject(), "the project closed for the refused one is still current");
        } finally {
            AdcSystem.setProject(null);
        }
    }

    @Test
    void whatsNewShowsOnceAVersionUnlessTurnedOffForStartup() throws Exception {
        String seen = AppDefaults.getWhatsNewSeenVersions();
        boolean show = AppDefaults.isShowWhatsNewOnStartup();
        PacDesktop desktop = PacDesktop.getInstance();
        try {
            AppDefaults.setWhatsNewSeenVersions("");
            AppDefaults.setShowWhatsNewOnStartup(false);
            SwingUtilities.invokeAndWait(() -> desktop.open(null));
            SwingUtilities.invokeAndWait(() -> assertFalse(WhatsNewDialog.getInstance().isShowing()));

            AppDefaults.setShowWhatsNewOnStartup(true);
            SwingUtilities.invokeAndWait(() -> desktop.open(null));
            DialogAnswers.await("What's New shown", () -> WhatsNewDialog.getInstance().isShowing());
            SwingUtilities.invokeAndWait(() -> WhatsNewDialog.getInstance().setVisible(false));
            SwingUtilities.invokeAndWait(() -> desktop.open(null));
            SwingUtilities.invokeAndWait(() -> assertFalse(WhatsNewDialog.getInstance().isShowing(), "shown twice"));
        } finally {
            AppDefaults.setWhatsNewSeenVersions(seen);
            AppDefaults.setShowWhatsNewOnStartup(show);
            SwingUtilities.invokeAndWait(desktop::dispose);
        }
    }
}
