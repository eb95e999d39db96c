package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.system.AdcSystem;

import device.PlcDevice;

/**
 * A saved project file transferred to the stand-in device.
 */
class ProjectFileTransferTest {

    @TempDir
    Path dir;

    @Test
    void savedProjectIsTransferredToTheDevice() throws Exception {
        PlcDevice device = new PlcDevice().start(0);
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        try {
            AdcProject project = AdcProject.NewProject();
            AdcSystem.setProject(project);
            project.setPathName(dir.resolve("plant.adpro").toString());
            project.setCommLink(new AdcProjectLink(device.getAddress()));
            ProjectFileManager files = new ProjectFileManager();
            assertEquals(0, files.saveProject(project));

            assertEquals(0, files.transferProject(project));
            assertArrayEquals(Files.readAllBytes(dir.resolve("plant.adpro")), device.getState().files.get("plant.adpro"));
        } finally {
            device.stop();
            System.clearProperty("pac.port");
        }
    }
}
