/*
 * Checks that PackageWriter packs the files under each folder named in the web root's
 * advwebfiles.txt, and that it reports whether the package reached the PLC. Each test starts a
 * PlcDevice, publishes its port through the pac.port property and links a new project to its
 * address. Teardown clears pac.webroot, closes the link and stops the device. The package read
 * back is a 32-byte zero header, then one 128-byte entry per file, then the file bytes. Each entry
 * holds a NUL-padded path in 120 bytes, followed by the offset and size as big-endian ints.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;

import device.PlcDevice;

class PackageWriterTest {

    @TempDir
    Path dir;

    private PlcDevice device;
    private AdcProject project;

    @AfterEach
    void resetWebRoot() {
        // The web root is a system property, so it is cleared here so that later tests do not pick
        // up this test's folder.
        System.clearProperty("pac.webroot");
        new ProjectService().closeLink(project.getCommLink());
        device.stop();
    }

    // a new project with a P1-540 CPU, linked to a stand-in device, and its web root, which lists
    // the folder editor_files
    private Path webRootOfANewProject() throws Exception {
        // The port the device actually listens on is read back and handed to the writer through
        // pac.port.
        device = new PlcDevice().start(0);
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        project.setCommLink(new AdcProjectLink(device.getAddress()));
        Path web = Files.createDirectories(dir.resolve("web"));
        // Only editor_files is listed, so a sibling folder such as other is left out of the
        // package.
        Files.writeString(web.resolve("advwebfiles.txt"), "editor_files\n");
        return web;
    }

    @Test
    void webPackageHoldsTheEntryTableAndTheEditorFiles() throws Exception {
        Path web = webRootOfANewProject();
        Files.createDirectories(web.resolve("editor_files/css"));
        Files.createDirectories(web.resolve("other"));
        Files.writeString(web.resolve("editor_files/main.js"), "// main\nrun();\n");
        Files.writeString(web.resolve("editor_files/css/site.css"), "body {}\n");
        Files.writeString(web.resolve("other/readme.txt"), "not packaged\n");
        System.setProperty("pac.webroot", web.toString());
        Path out = dir.resolve("out/web.pkg");

        // The pac.webroot property is set just before this call, and the package is written from
        // the directory it names.
        assertTrue(new PackageWriter(dir.resolve("src").toString(), out.toString()).writePackage());

        byte[] pkg = Files.readAllBytes(out);
        assertArrayEquals(new byte[32], Arrays.copyOf(pkg, 32));
        Map<String, String> files = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            // ByteBuffer reads ints big-endian by default, which matches the offset at byte 120
            // and the size at byte 124 of each entry.
            ByteBuffer entry = ByteBuffer.wrap(pkg, 32 + i * 128, 128).slice();
            String path = new String(pkg, 32 + i * 128, 120, StandardCharsets.ISO_8859_1).replaceAll("\0+$", "");
            int offset = entry.getInt(120);
            int size = entry.getInt(124);
            files.put(path, new String(pkg, offset, size, StandardCharsets.ISO_8859_1));
        }
        assertEquals(Map.of("editor_files/main.js", "// main\nrun();\n", "editor_files/css/site.css", "body {}\n"), files);
        // 32 header bytes plus two 128-byte entries, then 15 bytes of main.js and 8 of site.css:
        // 311 bytes in all.
        assertEquals(32 + 2 * 128 + 15 + 8, pkg.length);
    }

    // the web root of a new project, set as pac.webroot, with one file of the text in editor_files
    private void webRootWithEditorFile(String name, String text) throws Exception {
        Path web = webRootOfANewProject();
        Files.createDirectories(web.resolve("editor_files"));
        Files.writeString(web.resolve("editor_files").resolve(name), text);
        System.setProperty("pac.webroot", web.toString());
    }

    @Test
    void anEmptyEditorFileIsPackagedToo() throws Exception {
        webRootWithEditorFile("empty.js", "");
        Path out = dir.resolve("out/web.pkg");

        assertTrue(new PackageWriter(dir.resolve("src").toString(), out.toString()).writePackage());

        byte[] pkg = Files.readAllBytes(out);
        // An empty file still gets its 128-byte entry but adds no content, giving 32 + 128 = 160
        // bytes.
        assertEquals(32 + 128, pkg.length);
        assertEquals("editor_files/empty.js", new String(pkg, 32, 120, StandardCharsets.ISO_8859_1).replaceAll("\0+$", ""));
    }

    @Test
    void aPackageThatDoesNotReachThePlcIsReportedAsFailed() throws Exception {
        webRootWithEditorFile("main.js", "run();\n");
        AdcProjectLink link = project.getCommLink();
        // With no comm link the package cannot reach the PLC, so writePackage returns false. The
        // link is put back in finally so that teardown can close it.
        project.setCommLink(null);
        try {
            assertFalse(new PackageWriter(dir.resolve("src").toString(), dir.resolve("out/web.pkg").toString()).writePackage());
        } finally {
            project.setCommLink(link);
        }
    }
}
