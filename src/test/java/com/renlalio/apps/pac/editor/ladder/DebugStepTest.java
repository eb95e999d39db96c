/*
 * Drives the ladder editor's debug commands against a PlcDevice started in the test, and checks
 * breakpoints and the program counter on the task. The first test builds a project with one
 * module, one tag and three rungs. It points the project's comm link at the device and opens a
 * SocketConnection that AppContext hands out. It waits for debug mode, sets a breakpoint through a
 * LadderEditorPanel on the Swing thread, then runs to the breakpoint and single-steps. The second
 * test needs no device and checks only that an empty rung refuses a breakpoint.
 */
package com.renlalio.apps.pac.editor.ladder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.SwingUtilities;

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
import unnamed.AppContext;
import unnamed.DebugController;
import unnamed.DialogAnswers;
import unnamed.RequestDispatcher2;
import unnamed.SocketConnection;

/**
 * Debugging from the ladder editor against the stand-in device: in debug mode a breakpoint set on
 * the selected rung reaches the device, the program runs to it, and a single step moves the
 * program counter on to the next rung.
 */
@org.junit.jupiter.api.Timeout(60)
class DebugStepTest {

    @Test
    void runsToTheSelectedRungsBreakpointAndStepsToTheNextRung() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        AdcTag valve = new AdcTag("Valve", 43);
        project.getTagnameDictionary().addTag(valve);
        AdcTask task = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        // Cleared first so the program holds exactly the three rungs built below, numbered 0 to 2.
        task.getProgram().getRungs().clear();
        for (int i = 0; i < 3; i++) {
            task.getProgram().getRungs().add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(valve)))), false));
        }
        PlcDevice device = new PlcDevice().start(0);
        // The device's port goes into the pac.port system property and its address becomes the
        // comm link before the connection is opened from that link.
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        project.setCommLink(new AdcProjectLink(device.getAddress()));
        SocketConnection connection = SocketConnection.open(project.getCommLink());
        AppContext.setConnection(connection);
        // Everything after the connection opens runs in try, so the finally block resets the
        // state, clears the connection and stops the device even when a wait fails.
        try {
            DebugController debugger = DebugController.getInstance();
            PacConnection.setState(2);
            // Waits until module info comes back over the link and the debugger reports it is not
            // running, before any breakpoint is set.
            DialogAnswers.await("debug mode", () -> RequestDispatcher2.getInstance().getModuleInfo(project.getCommLink()) != null
                    && !debugger.isRunning());
            // The editor is built, used and destroyed on the Swing event thread; invokeAndWait
            // returns only after that, so the assertion below sees the breakpoint.
            SwingUtilities.invokeAndWait(() -> {
                LadderEditorPanel editor = new LadderEditorPanel(task, true);
                // Grid column 1 is rung cell 0, where each rung's DL instruction sits; grid row 1
                // is program row 1.
                editor.getLadderPanel().getGrid().getSelection().selectCell(1, 1);
                editor.toggleBreakpoint();
                editor.destruct();
            });
            assertTrue(task.getProgramRow(1).isBreakpoint());
            Thread.sleep(500);

            debugger.runToBreakpoint();
            // Program counter 1 is the rung with the breakpoint; one step should move it to 2, the
            // next rung.
            DialogAnswers.await("the breakpoint", () -> task.getProgramCounter() == 1);
            debugger.singleStep();
            DialogAnswers.await("the step", () -> task.getProgramCounter() == 2);
        } finally {
            PacConnection.setState(1);
            AppContext.setConnection(null);
            connection.close();
            device.stop();
        }
    }

    @Test
    void aRungWithNoInstructionTakesNoBreakpoint() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        AdcTask task = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        task.getProgram().getRungs().clear();
        // The rung has no instruction, so the selected cell has nothing to break on.
        task.getProgram().getRungs().add(new AdcRllRung());
        SwingUtilities.invokeAndWait(() -> {
            LadderEditorPanel editor = new LadderEditorPanel(task, true);
            // Grid column 1 is the rung's first cell, which is empty here.
            editor.getLadderPanel().getGrid().getSelection().selectCell(0, 1);
            editor.toggleBreakpoint();
            editor.destruct();
        });
        assertEquals(0, task.getBreakpointCount());
    }
}
