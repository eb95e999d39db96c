/*
 * Checks what the program does once its desktop is made. It opens project files stamped with an
 * older and a newer version, shows What's New according to two preferences, and ends through File
 * > Exit. Dialogs are answered by DialogAnswers hooks, and preferences are saved and restored
 * around each case. The exit case runs this class's main in a separate JVM whose home is the temp
 * folder, then reads what its shutdown hook printed.
 */
package com.renlalio.apps.pac.desktop;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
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
 * version, shows What's New, and ends on File > Exit.
 */
class DesktopStartTest {

    @TempDir
    Path dir;

    /** A project file saved as if by the given version of the program. */
    private String savedAs(String name, String version) throws Exception {
        // Saves a new project, unpacks it into a folder beside it, rewrites PROJ_VER in
        // program.pld (an XML properties file) and packs the folder back over the project file;
        // each save and ProfileIO call must return 0. The system project is cleared afterwards, so
        // the caller starts with none open.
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
            // Setting the option pane's value answers the dialog: Convert Project gets the string
            // No as its option, any other dialog the NO_OPTION integer.
            pane.setValue(d.getTitle().equals("Convert Project") ? "No" : (Object) JOptionPane.NO_OPTION);
            return true;
        })) {
            // The older file still opens after conversion is declined.
            assertNotNull(new ProjectFileManager().openProject(older));
            assertTrue(answers.seen.contains("Convert Project"), answers.seen.toString());
            new com.renlalio.apps.pac.action.OpenProjectAction(newer).performAction(null);
            assertTrue(answers.seen.contains("Unsupported Version"), answers.seen.toString());
            // The open project is closed before the newer file is refused, so no project is
            // current afterwards.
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
            // An empty seen-versions list means What's New has not yet been shown for the current
            // version.
            AppDefaults.setWhatsNewSeenVersions("");
            AppDefaults.setShowWhatsNewOnStartup(false);
            // With the startup flag off, open shows nothing even though the version is unseen.
            SwingUtilities.invokeAndWait(() -> desktop.open(null));
            SwingUtilities.invokeAndWait(() -> assertFalse(WhatsNewDialog.getInstance().isShowing()));

            AppDefaults.setShowWhatsNewOnStartup(true);
            SwingUtilities.invokeAndWait(() -> desktop.open(null));
            // With the flag on, the dialog appears later, so the test waits for it; once it is
            // hidden, a third open must not show it again because the version now counts as seen.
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

    @Test
    void exitAfterWhatsNewEndsTheProgramHavingDisposedIt() throws Exception {
        // The child uses the same java binary and classpath and runs main below, with user.home
        // and its working folder set to the temp folder so it starts with no saved preferences;
        // stdout goes to out.txt.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), DesktopStartTest.class.getName())
                .directory(dir.toFile()).redirectOutput(dir.resolve("out.txt").toFile()).start();
        // waitFor gives up after 60 seconds, destroyForcibly then kills a hung child, and ended
        // records whether it exited by itself.
        boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        child.destroyForcibly();
        assertTrue(ended, "the program did not end");
        assertEquals(0, child.exitValue());
        // Exact output proves the shutdown hook ran after What's New was no longer displayable,
        // and the exit status 0 that the run ended normally.
        assertEquals("What's New disposed", Files.readString(dir.resolve("out.txt")));
    }

    /** The child of the exit test: the program started in a fresh home, What's New closed, then File > Exit. */
    public static void main(String[] args) throws Exception {
        // Starts the program through the splash screen's main, as a normal launch does.
        com.renlalio.apps.pac.launcher.AdcSplashScreen.main(new String[0]);
        DialogAnswers.await("What's New shown", () -> java.util.Arrays.stream(java.awt.Window.getWindows())
                .anyMatch(w -> w instanceof WhatsNewDialog && w.isShowing()));
        WhatsNewDialog whatsNew = WhatsNewDialog.getInstance();
        // The hook checks isDisplayable at shutdown and prints the marker only if the dialog was
        // disposed by then.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.print(whatsNew.isDisplayable() ? "" : "What's New disposed")));
        SwingUtilities.invokeAndWait(() -> DialogAnswers.button(whatsNew, "Close").doClick());
        // The first menu is taken as File and its Exit item found by text; getItem returns null
        // for entries that are not menu items, such as separators, so those are skipped.
        SwingUtilities.invokeLater(() -> {
            JMenu file = PacDesktop.getInstance().getJMenuBar().getMenu(0);
            for (int i = 0; i < file.getItemCount(); i++)
                if (file.getItem(i) != null && "Exit".equals(file.getItem(i).getText()))
                    file.getItem(i).doClick();
        });
    }
}
