/*
 * Runs ProjectFileManager.transferProject against a PlcDevice that is started with port 0 and then
 * asked which port it took. That port reaches the connection code through the pac.port property
 * and the project's comm link. Setup gives the project a P1-540 CPU and a local base chassis. One
 * test adds a ladder rung that compiles and checks that the named download files and the user
 * accounts arrive. The other breaks the text task so the compile fails, answers the one dialog and
 * checks that the device received nothing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import device.PlcDevice;

/**
 * PLC > Transfer Project through ProjectFileManager.transferProject: the project is compiled and
 * its download files and user accounts reach the stand-in device; a failed compile is reported
 * and sends nothing.
 */
@org.junit.jupiter.api.Timeout(60)
class ProjectDownloadTest {

    private PlcDevice device;
    private AdcProject project;
    private AdcTask task;

    @BeforeEach
    void start() throws Exception {
        device = new PlcDevice().start(0);
        // The device's actual port is published through this property before any link is opened.
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        AdcModule_P1_540 cpu = new AdcModule_P1_540(List.of(), 0);
        cpu.setLocation(new ModuleLocation(0, 1, 0));
        project.getPlcConfig().getPlcSystem().getModules().add(cpu);
        AdcBaseGroup local = project.getPlcConfig().getLocalBaseGroup();
        local.getChassis().add(new AdcBaseChassis(local, 1, 4));
        project.setCommLink(new AdcProjectLink(device.getAddress()));
        // The first task that is not a TextTask is the one whose program takes the ladder rungs.
        task = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
    }

    @AfterEach
    void stop() {
        new ProjectService().closeLink(project.getCommLink());
        device.stop();
    }

    private void rung(AdcTag tag) {
        // Each call appends a one-element rung holding a DL instruction on the given tag.
        task.getProgram().getRungs().add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(tag)))), false));
    }

    @Test
    void theCompiledProjectsDownloadFilesReachTheDevice() {
        AdcTag valve = new AdcTag("Valve", 43);
        assertTrue(project.getTagnameDictionary().addTag(valve));
        rung(valve);

        // A return of 0 means the transfer went through; the failing case below returns 1.
        assertEquals(0, new ProjectFileManager().transferProject(project));

        for (String name : List.of("project.dat", "sections.dat", "program.dat", "tagvalues.dat")) {
            // The failure message lists the names the device did receive, which shows which file
            // is absent.
            assertNotNull(device.getState().files.get(name), name + " in " + device.getState().files.keySet());
        }
        assertNotNull(device.getState().accounts);
    }

    @Test
    void aFailedCompileIsReportedAndSendsNothing() {
        ((TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get()).setContent("Level := ;", new java.util.TreeSet<>());
        // Every dialog raised during the transfer is answered OK and recorded in answers.seen. The
        // try block closes the answerer before the device is checked.
        try (DialogAnswers answers = new DialogAnswers(d -> DialogAnswers.option(d, JOptionPane.OK_OPTION))) {
            assertEquals(1, new ProjectFileManager().transferProject(project));
            assertEquals(List.of("Transfer Project"), answers.seen);
        }
        assertTrue(device.getState().files.isEmpty());
        // No account list reaches the device either, so its accounts stay null.
        assertEquals(null, device.getState().accounts);
    }
}
