/*
 * Runs the program's launcher in a separate JVM with given options and arguments, waits for it to
 * exit, and checks its exit status and standard output against values computed in this JVM, such
 * as the version and the firmware feature CSV. Some jobs need a project file, which savedProject
 * builds with a base and a P1-540 module and saves into the temporary folder. The download job
 * also needs a PlcDevice started in this process, whose port reaches the child through the
 * pac.port system property.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import device.PlcDevice;

/**
 * The command-line jobs of the start, each through AdcSplashScreen.main in a child JVM, which ends
 * with the job's exit status. The child uses the display this test runs under (Xvfb where there is
 * no screen), as the start does unless told headless.
 */
class StartTest {

    @TempDir
    Path dir;

    /** The child's exit status and what it printed to stdout. */
    private record Run(int status, String out) {}

    /**
     * Starts the same Java that runs the tests, with this JVM's class path and the temporary
     * folder as working directory; stdout goes to out.txt and stderr to err.txt.
     */
    private Run start(List<String> jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("com.renlalio.apps.pac.launcher.AdcSplashScreen");
        command.addAll(List.of(args));
        File out = dir.resolve("out.txt").toFile();
        // Redirecting to a file truncates it, so out.txt holds only this run's output even when a
        // test starts the launcher twice.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(out).redirectError(dir.resolve("err.txt").toFile()).start();
        // Fails the test if the child is still running after 60 seconds; exitValue below needs the
        // process ended.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the start did not exit");
        // Read as UTF-8 once the child has exited, so the output is complete.
        return new Run(process.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8));
    }

    private Run start(String... args) throws Exception {
        return start(List.of(), args);
    }

    /** A project saved to a file, as the program saves one. */
    private String savedProject() {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        com.renlalio.common.model.plc.AdcBaseChassis base = new com.renlalio.common.model.plc.AdcBaseChassis(null, 0, 4);
        // The base and the module are added through the program's own edits, so the saved file is
        // built as the program builds one.
        new com.renlalio.apps.pac.undoedits.AddBaseEdit(project.getPlcConfig().getLocalBaseGroup(), 1, base, false).apply();
        new com.renlalio.apps.pac.undoedits.AddModuleEdit(project.getPlcConfig(), project.getPlcConfig().getLocalBaseGroup(), base, 0,
                new com.renlalio.common.model.plc.p1.AdcModule_P1_540(List.of(), 0), false).apply();
        project.setPathName(dir.resolve("plant.adpro").toString());
        assertEquals(0, new ProjectFileManager().saveProject(project));
        return project.getPathName();
    }

    @Test
    void printsTheVersion() throws Exception {
        Run run = start("-app-version");
        assertEquals(0, run.status());
        assertEquals(VersionInfo.getFullVersion(), run.out().trim());
    }

    @Test
    void printsTheConfigVersionsToStdoutOrToAFile() throws Exception {
        Run run = start("-config-versions");
        assertEquals(0, run.status());
        assertEquals(FirmwareFeatures.toCsv(), run.out().strip());

        Path csv = dir.resolve("versions.csv");
        run = start("-config-versions", csv.toString());
        assertEquals(0, run.status());
        // With a file named, nothing goes to stdout and the CSV lands in the file.
        assertEquals("", run.out());
        assertEquals(FirmwareFeatures.toCsv(), Files.readString(csv).strip());
    }

    @Test
    void printsAScanLibraryVersionAndRefusesAnUnknownOne() throws Exception {
        Run run = start("-scan-version", "scan");
        assertEquals(0, run.status());
        assertEquals(com.renlalio.common.model.plc.ScanModule.ScanLib.SCAN.getVersionId().toString(), run.out().trim());

        // An unknown library name ends with status 1.
        assertEquals(1, start("-scan-version", "nosuchlib").status());
    }

    @Test
    void printsAProjectFilesVersionAndRefusesAFileThatIsNotOne() throws Exception {
        Run run = start("-proj-version", savedProject());
        assertEquals(0, run.status());
        assertEquals(VersionInfo.fileVersion.toString(), run.out().trim());

        Path text = Files.writeString(dir.resolve("notes.adpro"), "not a project");
        // The .adpro name alone is not enough: plain text in such a file gives status 1.
        assertEquals(1, start("-proj-version", text.toString()).status());
    }

    @Test
    void headlessRunIsRefused() throws Exception {
        Run run = start("-headless", "-pac-ip-addr", "localhost");
        assertEquals(1, run.status());
        assertTrue(run.out().contains("cannot be run in headless mode"));
    }

    @Test
    void downloadsAProjectFileToThePlcAtTheAddressGivenUnderItsDestinationKeepingTheCpuRunning() throws Exception {
        String file = savedProject();
        PlcDevice device = new PlcDevice().start(0);
        try {
            // pac.port is set in the child to the device's port, and main is the destination under
            // which the program file must appear.
            Run run = start(List.of("-Dpac.port=" + device.getPort()), "-pac-ip-addr", device.getAddress(),
                    "-pac-proj-dest", "main", "-runtime-xfer", file);
            // The message is built only on failure and shows both stdout and stderr of the child.
            assertEquals(0, run.status(), () -> run.out() + readErr());
            assertTrue(device.getState().files.containsKey("main/program.dat"),
                    () -> "files on the device: " + device.getState().files.keySet());
            // The same property is set in this JVM so PlcFacade here reaches the same device.
            System.setProperty("pac.port", String.valueOf(device.getPort()));
            // getCpuState must return 1, which the message labels still running, after the
            // download.
            assertEquals(1, new PlcFacade().getCpuState(new com.renlalio.common.model.project.AdcProjectLink(device.getAddress()), 0),
                    "still running");
        } finally {
            // The device is stopped even when an assertion fails.
            device.stop();
        }
    }

    /**
     * Supplies the child's stderr for a failure message; an unreadable file gives an empty string.
     */
    private String readErr() {
        try {
            return Files.readString(dir.resolve("err.txt"));
        } catch (IOException e) {
            return "";
        }
    }
}
