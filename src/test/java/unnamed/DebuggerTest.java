/*
 * Runs the debugger against a PlcDevice reached over a socket. Each test builds a new project with
 * a CPU module and makes it the current project. It then calls connect to start a device and
 * register the connection, and sets the PAC connection state to 2, which the debugger reacts to.
 * Waits go through DialogAnswers.await, which polls on the event thread every 100 ms for up to 20
 * s and fails with an AssertionError on timeout. After each test, stop puts the state back to 0
 * and closes what connect opened.
 */
package unnamed;

import static unnamed.DialogAnswers.await;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.util.PacConnection;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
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
 * The debugger against the stand-in device, driven as the program drives it: the PAC entering
 * debug mode makes DebugController compile the project and hand the marked rung's breakpoint to
 * the device; running to the breakpoint ends with the program counter on that rung. Needs the
 * P1-540 CPU's memory configuration on the class path, as ParseResultTest does.
 */
class DebuggerTest {

    /**
     * Both fields are set by connect, which every test here calls, and stop closes them after each
     * test.
     */
    private PlcDevice device;
    private SocketConnection connection;

    @AfterEach
    void stop() {
        // The state goes back to 0 before the connection and device are closed, so each test
        // starts from state 0 whatever the one before left.
        PacConnection.setState(0);
        connection.close();
        device.stop();
    }


    @Test
    void runsToTheMarkedRungAndShowsTheProgramCounterThere() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        AdcTag valve = new AdcTag("Valve", 43);
        AdcTag lamp = new AdcTag("Lamp", 43);
        project.getTagnameDictionary().addTag(valve);
        project.getTagnameDictionary().addTag(lamp);
        // The first task that is not a TextTask is the ladder task whose rungs are replaced below.
        AdcTask task = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        List<AdcRllRung> rungs = task.getProgram().getRungs();
        // The default rungs are cleared so the program holds exactly three: rung 0 with one
        // element on Valve, rung 1 with elements on Lamp then Valve, and rung 2 with one on Lamp.
        rungs.clear();
        rungs.add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(valve)))), false));
        rungs.add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(lamp))),
                new AdcRllElement(new AdcInst_DL(new AdcDataOperand(valve)))), false));
        rungs.add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(lamp)))), false));
        // Rung 2, the last one, gets the breakpoint; toggleBreakpoint returns true when the
        // breakpoint is now set.
        assertTrue(task.toggleBreakpoint(2, task.getProgramRow(2)));
        AdcProjectLink link = connect(project);

        // debug mode starts the debugger on the open project
        PacConnection.setState(2);
        DebugController controller = DebugController.getInstance();
        // The test waits for module info for this link to appear in RequestDispatcher2 before it
        // reads the counter or starts the run.
        await(() -> RequestDispatcher2.getInstance().getModuleInfo(link) != null);
        // Before running, -1 shows that no rung holds the program counter.
        assertEquals(-1, task.getProgramCounter());

        controller.runToBreakpoint();

        // Passes once the counter reaches the breakpoint's rung 2; a timeout fails the test.
        await(() -> task.getProgramCounter() == 2);
    }

    @Test
    void requestingTheProgramCounterReportsSuccess() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        AdcProjectLink link = connect(project);
        PacConnection.setState(2);
        await(() -> RequestDispatcher2.getInstance().getModuleInfo(link) != null);

        // The command with code 17 is sent once debug mode is up, and a return of 0 is what the
        // test counts as success.
        assertEquals(0, DebugController.getInstance().sendCommand(link, new DebugCommand(17)));
    }

    @Test
    void aProjectThatDoesNotCompileLeavesDebugModeWithAnError() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        TextTask text = (TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
        // structured text on a tag the project does not define
        text.setContent("Level := 1;", new java.util.TreeSet<>());
        // The returned link is not kept here, since no module info is waited for.
        connect(project);

        // Only a dialog whose JOptionPane carries exactly this message is answered, with OK; any
        // other dialog is left showing.
        try (DialogAnswers answers = new DialogAnswers(d -> "Debug mode could not be started.".equals(DialogAnswers.message(d))
                && DialogAnswers.option(d, javax.swing.JOptionPane.OK_OPTION))) {
            PacConnection.setState(2);
            // Passes when the state has dropped from 2 to 1 and exactly one dialog was answered;
            // leaving the try block stops the answering timer.
            await(() -> PacConnection.getState() == 1 && answers.seen.size() == 1);
        }
    }

    /** Connects the project to a new stand-in device, as PLC > Connect does. */
    private AdcProjectLink connect(AdcProject project) throws Exception {
        // The device is started with 0, and the port it actually uses is read back below through
        // getPort.
        device = new PlcDevice().start(0);
        // The port goes into the pac.port system property for code that reads that property.
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        AdcProjectLink link = new AdcProjectLink(device.getAddress());
        project.setCommLink(link);
        // The socket is opened on the link and registered as the application's connection through
        // AppContext.
        connection = SocketConnection.open(link);
        AppContext.setConnection(connection);
        return link;
    }
}
