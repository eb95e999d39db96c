/*
 * Checks how ProfileManager saves, loads, imports and limits user profiles. user.home is pointed
 * at a temporary directory for the whole class and restored afterwards. Profiles are .adusr zip
 * files in ProfileManager.profileDir, which all tests in the class share. Clash prompts during
 * import are answered by a DialogAnswers handler that clicks the button with a given label.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.apps.util.GlobalConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** User profiles are kept under the documents folder, which on this system is user.home. */
class ProfileManagerTest {

    @TempDir
    static Path home;
    private static String oldHome;

    @BeforeAll
    static void redirectHome() {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Confirms that profileDir lies under the redirected home before any test writes profiles.
        assertTrue(ProfileManager.profileDir.startsWith(home.toString()));
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void profileSavedAsZipAndLoadedBack() throws Exception {
        GlobalConfig.set(GlobalConfig.Key.EXTRA, "GRID", "on");
        ProfileManager.saveProfile("Work", true);
        File file = new File(ProfileManager.profileDir, "Work.adusr");
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("globalCfg.json"));
            assertNotNull(zip.getEntry("layout.xml"));
        }

        // The setting is changed after saving, so seeing "on" again proves that loading restored
        // it from the file.
        GlobalConfig.set(GlobalConfig.Key.EXTRA, "GRID", "off");
        ProfileManager.loadProfile("Work");
        assertEquals("on", GlobalConfig.get(GlobalConfig.Key.EXTRA, "GRID"));
        assertEquals("Work", ProfileManager.currentProfileName());

        // Loading a profile that does not exist throws instead of leaving the current one in
        // place.
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.loadProfile("Missing"));
    }

    @Test
    void importAsksOnClashAndRenamesOrSkips(@TempDir Path outside) throws Exception {
        // The temporary home is shared by all tests in the class, so profiles saved by other tests
        // are removed first.
        for (String name : ProfileManager.listProfiles()) {
            ProfileManager.deleteProfile(name);
        }
        ProfileManager.saveProfile("Shop", true);
        File shop = outside.resolve("Shop.adusr").toFile();
        File other = outside.resolve("Other.adusr").toFile();
        Files.copy(new File(ProfileManager.profileDir, "Shop.adusr").toPath(), shop.toPath());
        // Other is the same profile under a new name, so on the first import only Shop clashes.
        Files.copy(shop.toPath(), other.toPath());
        File[] files = {shop, other};

        AtomicInteger prompts = new AtomicInteger();
        // One prompt for Shop, which is renamed to Shop 1, and Other is copied as is: two profiles
        // imported.
        assertEquals(2, importAnswering(files, "Rename this profile", prompts));
        assertEquals(1, prompts.get());
        assertTrue(ProfileManager.profileExists("Shop 1"));
        assertTrue(ProfileManager.profileExists("Other"));

        // both clash now: skipping all asks once and copies nothing
        prompts.set(0);
        // Now both names clash. Skip all is asked once, covers both files and imports none.
        assertEquals(0, importAnswering(files, "Skip all duplicates", prompts));
        assertEquals(1, prompts.get());
        assertFalse(ProfileManager.profileExists("Shop 2"));
    }

    @Test
    void limitOfSixteenProfiles() {
        for (String name : ProfileManager.listProfiles()) {
            ProfileManager.deleteProfile(name);
        }
        // Fifteen profiles stay under the limit, and the sixteenth reaches it.
        for (int i = 0; i < 15; i++) {
            ProfileManager.saveProfile("P" + i, true);
        }
        assertFalse(ProfileManager.isProfileLimitReached());
        ProfileManager.saveProfile("P15", true);
        assertTrue(ProfileManager.isProfileLimitReached());
    }

    /** Imports the files, clicking the given choice in each clash prompt. */
    private static int importAnswering(File[] files, String choice, AtomicInteger prompts) {
        // The handler returns false for a dialog without a button labelled with the choice,
        // leaving it unanswered. Otherwise it counts the prompt and clicks the button. The handler
        // is closed once the import returns.
        try (DialogAnswers answer = new DialogAnswers(d -> {
            AbstractButton b = DialogAnswers.button(d, choice);
            if (b == null) {
                return false;
            }
            prompts.incrementAndGet();
            b.doClick();
            return true;
        })) {
            return ProfileManager.importProfiles(files, ProfileManager.profileDir, null);
        }
    }
}
