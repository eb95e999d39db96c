/*
 * Checks ResourceManager's registry of gadget images and support files, with user.home pointed at
 * a temporary folder for the whole class so that AdcSystem's exports and user directories fall
 * inside it. Registrations are cleared before each test. A file stays loaded while any gadget that
 * loaded it remains. Loading a user gadget's image copies it to exports and to the user images
 * folder, while an exported library gadget's image goes only to the images folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.common.model.system.AdcSystem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.SketchLibrary.SketchInfo;

/** The exports and user image folders lie under the documents folder, here user.home. */
class ResourceManagerTest {

    @TempDir
    static Path home;
    private static String oldHome;

    @BeforeAll
    static void redirectHome() {
        oldHome = System.getProperty("user.home");
        // This is set before any test runs, so every directory derived from user.home lies under
        // the temporary home.
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @BeforeEach
    void clear() {
        // Otherwise registrations from an earlier test would still count toward isReferenced and
        // isFileLoaded.
        ResourceManager.clearAll("test");
    }

    private static String png(Path dir, String name, int w, int h) throws Exception {
        File f = dir.resolve(name).toFile();
        // A one-bit image of the given width and height is written, and its path becomes the
        // string the gadgets refer to.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY), "png", f);
        return f.getPath();
    }

    private static Gadget gadget(String name, boolean user, boolean exported, String image) {
        Gadget g = new Gadget(name, new SketchInfo("Picture", null), user, exported);
        // The image property holds the path that loadImageResource registers.
        g.setProperty("image", image);
        return g;
    }

    @Test
    void imageRegisteredCopiedAndUnregisteredWhenLastUserGoes(@TempDir Path src) throws Exception {
        String url = png(src, "logo.png", 4, 3);
        Gadget user = gadget("Pic1", true, false, url);
        // Both gadgets point at the same file, which lets the test drop one user at a time.
        Gadget library = gadget("Pic2", false, true, url);

        ResourceManager.loadImageResource(user, ImageResource.IMAGE);
        ResourceManager.loadImageResource(library, ImageResource.IMAGE);
        assertEquals(url, ResourceManager.getImageUrl("Pic1", ImageResource.IMAGE));
        assertEquals(new File(url), ResourceManager.getFile(url));
        assertTrue(ResourceManager.isReferenced("logo.png"));
        assertTrue(new File(AdcSystem.getExportsDirectory(), "logo.png").isFile());
        assertTrue(new File(AdcSystem.getUserDirectory(), "images/logo.png").isFile());

        // the file stays while another gadget still uses it
        ResourceManager.unloadImageResource(user, ImageResource.IMAGE);
        assertNull(ResourceManager.getImageUrl("Pic1", ImageResource.IMAGE));
        // Pic2 still uses the file, so it stays loaded.
        assertTrue(ResourceManager.isFileLoaded(url));

        ResourceManager.unloadImageResource(library, ImageResource.IMAGE);
        assertFalse(ResourceManager.isFileLoaded(url));
        assertFalse(ResourceManager.isReferenced("logo.png"));
    }

    @Test
    void libraryImageOfExportedGadgetNotCopiedToExports(@TempDir Path src) throws Exception {
        String url = png(src, "plain.png", 2, 2);
        ResourceManager.loadImageResource(gadget("Pic3", false, true, url), ImageResource.IMAGE);
        assertFalse(new File(AdcSystem.getExportsDirectory(), "plain.png").exists());
        assertTrue(new File(AdcSystem.getUserDirectory(), "images/plain.png").isFile());
    }

    @Test
    void sizeLimitCheckedFromHeader(@TempDir Path src) throws Exception {
        // The two files differ only in their dimensions: 3840 by 2160 passes, while 4000 by 3000
        // fails.
        assertTrue(ResourceManager.isWithinSizeLimit(png(src, "hd.png", 3840, 2160)));
        assertFalse(ResourceManager.isWithinSizeLimit(png(src, "big.png", 4000, 3000)));
    }

    @Test
    void imageWhoseBmpFileIsMissingIsFetchedWithoutError(@TempDir Path src) {
        String url = src.resolve("gone.bmp").toString();
        ResourceManager.loadImageResource(gadget("Pic5", true, false, url), ImageResource.IMAGE);
        // The missing file is registered anyway, and fetching it must not throw.
        assertDoesNotThrow(() -> ResourceManager.getImage(url));
    }

    @Test
    void supportFilesRegisteredAndUnregistered(@TempDir Path src) throws Exception {
        Path a = Files.writeString(src.resolve("a.js"), "x");
        Path b = Files.writeString(src.resolve("b.css"), "y");
        Gadget g = gadget("Pic4", true, false, null);
        // Two paths are joined with a semicolon, and each one is registered as its own support
        // file.
        g.setProperty("scripts", a + ";" + b);

        ResourceManager.loadSupportResource(g, SupportResource.SCRIPTS);
        assertEquals(2, ResourceManager.getSupportUrls(g, SupportResource.SCRIPTS).length);
        assertNotNull(ResourceManager.getFile(a.toString()));

        ResourceManager.unloadSupportResource(g, SupportResource.SCRIPTS);
        assertEquals(0, ResourceManager.getSupportUrls(g, SupportResource.SCRIPTS).length);
        // After unloading, neither URL is listed and a.js is no longer referenced.
        assertFalse(ResourceManager.isReferenced("a.js"));
    }
}
