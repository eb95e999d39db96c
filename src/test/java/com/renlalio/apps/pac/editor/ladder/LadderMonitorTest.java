/*
 * Checks that turning monitoring on in a LadderEditorPanel brings the value of a tag used in its
 * rung from a PlcDevice into that tag on the client, and that destroying the editor stops those
 * updates. Setup starts the device on port 0, reads back the port it got, opens a SocketConnection
 * to it, and installs that connection and a new project as shared application state. Teardown
 * disposes the window first, then closes the connection and stops the device. The test changes the
 * value on the device and waits for each new value to show up as the tag's current value.
 */
package com.renlalio.apps.pac.editor.ladder;

import static unnamed.DialogAnswers.await;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import device.PlcDevice;
import unnamed.AppContext;
import unnamed.SocketConnection;

/**
 * The ladder editor's Monitor switch, against the device stand-in: the values of the tags in the
 * rungs on screen come in while it is on and stop coming when it is off.
 */
class LadderMonitorTest {

    private PlcDevice device;
    private SocketConnection connection;
    private JFrame window;

    @BeforeEach
    void connect() throws Exception {
        // A short polling interval is set as a system property before the connection and the
        // editor exist, so several polls fit inside the sleeps at the end of the test.
        System.setProperty("pac.monitor.interval", "50");
        device = new PlcDevice().start(0);
        // The port the device actually got is published as pac.port before the link and the
        // connection are made from the device's address.
        System.setProperty("pac.port", String.valueOf(device.getPort()));
        AdcProjectLink link = new AdcProjectLink(device.getAddress());
        connection = SocketConnection.open(link);
        AppContext.setConnection(connection);
        AdcProject project = AdcProject.NewProject();
        project.setCommLink(link);
        AdcSystem.setProject(project);
    }

    @AfterEach
    void disconnect() throws Exception {
        // The window is disposed on the event thread, and before the connection closes.
        SwingUtilities.invokeAndWait(() -> window.dispose());
        connection.close();
        AppContext.setConnection(null);
        device.stop();
    }


    /**
     * Returns the tag's current value as text, or null while no value has arrived, so the waits
     * can compare it with strings such as "7".
     */
    private static String value(AdcTag tag) {
        return tag.getCurnValue() == null ? null : String.valueOf(tag.getCurnValue().getValue());
    }

    @Test
    void theMonitorSwitchBringsInTheValuesOfTheRungsOnScreen() throws Exception {
        AdcTag speed = new AdcTag("Speed", 43);
        assertTrue(AdcSystem.getProject().getTagnameDictionary().addTag(speed));
        // The device holds the tag under its long system id, and 7 is put there before the editor
        // exists.
        device.getState().setTag(speed.getLongSystemId(), 7);
        AdcTask task = new AdcTask("Main", "Main", "");
        // One rung made of a connector element and a DL instruction whose operand is Speed, so the
        // tag appears in the rung on screen.
        task.setProgram(new DefaultProgramFactory(List.of(new AdcRllRung(List.of(
                new AdcRllElement(AdcRllElement.CONTROL, AdcRllElement.CONNECTOR, null),
                new AdcRllElement(new AdcInst_DL(new AdcDataOperand(speed)))), false))));
        // A one-element array lets the lambda run on the event thread hand the panel back to the
        // test thread.
        LadderEditorPanel[] editor = new LadderEditorPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            window = new JFrame();
            editor[0] = new LadderEditorPanel(task, true);
            window.add(editor[0]);
            window.setSize(600, 300);
            window.setVisible(true);
        });
        // Monitoring is switched on only once the panel is showing, because what gets monitored is
        // the rungs on screen.
        await(() -> editor[0].isShowing());

        SwingUtilities.invokeAndWait(() -> editor[0].setMonitoring(true));
        // The first value 7 must arrive, and then the change to 12 must arrive too, which shows
        // that polling repeats rather than reading once.
        await(() -> "7".equals(value(speed)));
        device.getState().setTag(speed.getLongSystemId(), 12);
        await(() -> "12".equals(value(speed)));

        // destruct ends monitoring; the sleep lets a poll already under way finish before the
        // device's value changes.
        SwingUtilities.invokeAndWait(() -> editor[0].destruct());
        Thread.sleep(200);
        device.getState().setTag(speed.getLongSystemId(), 99);
        Thread.sleep(300);
        // After 300 more, the value 99 has not been read: the tag still holds 12.
        assertEquals("12", value(speed));
    }
}
