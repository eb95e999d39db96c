/*
 * Checks the editor desktop pane. Tasks are opened in internal frames through events and
 * showFrame, and the pane keeps one frame per task. The next and previous frame actions move the
 * selected frame, and the current editor selection follows it. The whole case runs on the event
 * thread inside a real window and is skipped when there is no display.
 */
package com.renlalio.apps.pac.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renlalio.apps.pac.action.NextFrameAction;
import com.renlalio.apps.pac.action.PreviousFrameAction;
import com.renlalio.apps.pac.editor.ladder.EditorFrame;
import com.renlalio.apps.pac.editor.ladder.EditorSelection;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.common.model.project.AdcTask;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class EditorDesktopPaneTest {

    @Test
    void opensATaskInOneFrameAndSwitchesFrames() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        SwingUtilities.invokeAndWait(() -> {
            EditorDesktopPane pane = new EditorDesktopPane();
            // frames take the selection only while they are showing
            JFrame window = new JFrame();
            window.getContentPane().add(pane);
            window.setSize(800, 600);
            window.setVisible(true);
            AdcTask first = new AdcTask("Main", "Main", "");
            AdcTask second = new AdcTask("Second", "Second", "");

            // The ADDED event alone makes the pane open a frame for the task.
            EventBus.post(new ViewEvents.ProgramSourceEvent(ViewEvents.ProgramSourceEvent.Type.ADDED, first));
            EditorFrame frame = pane.findFrame(first);
            assertSame(first, frame.getProgramSource());
            // shown again, the task keeps its one frame
            assertSame(frame, pane.showFrame(first, false));
            assertEquals(1, pane.getAllFrames().length);

            // Showing a second task opens and selects its own frame and makes it the current
            // program source.
            EditorFrame other = pane.showFrame(second, false);
            assertSame(other, pane.getSelectedFrame());
            assertSame(second, EditorSelection.getCurrent().getProgramSource());

            // With two frames, next and previous each move to the other one.
            NextFrameAction.getInstance().execute();
            assertSame(frame, pane.getSelectedFrame());
            assertSame(first, EditorSelection.getCurrent().getProgramSource());
            PreviousFrameAction.getInstance().execute();
            assertSame(other, pane.getSelectedFrame());

            // CLOSED removes the second task's frame, so the one frame left must not be it.
            EventBus.post(new ViewEvents.ProgramSourceEvent(ViewEvents.ProgramSourceEvent.Type.CLOSED, second));
            assertEquals(1, pane.getAllFrames().length);
            assertNotSame(other, pane.getAllFrames()[0]);
            // rebuilt, as the open-editor action does, the task still has one frame
            assertNotSame(frame, pane.showFrame(first, true));
            assertEquals(1, pane.getAllFrames().length);
            // The pane listens on the event bus for these three events; unregistering keeps it
            // from reacting to events posted by later tests.
            EventBus.unregister(ViewEvents.ProgramSourceEvent.class, pane);
            EventBus.unregister(ViewEvents.ProjectEvent.class, pane);
            EventBus.unregister(ViewEvents.DebugEvent.class, pane);
            window.dispose();
        });
    }
}
