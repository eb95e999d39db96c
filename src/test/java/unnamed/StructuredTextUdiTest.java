/*
 * Exercises a UDI whose body is structured text across the editor desktop, the task breakpoint
 * code, the source editor and the UDI serializer. Each test first makes a new project current with
 * AdcSystem.setProject, since the code it calls works on the current project. Tests that add to
 * shared objects, the event bus and the UDIDataManager definitions, remove what they added before
 * ending so that later tests start without it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.desktop.EditorDesktopPane;
import com.renlalio.apps.pac.editor.stext.SourceEditorPanel;
import com.renlalio.apps.pac.util.TagEditorDialog;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.UDIDataManager;

/**
 * A UDI written in structured text: the tree's View opens it in its editor frame, its editor
 * commits a string local tag and lists syntax errors, and the UDI file format writes it and reads
 * it back.
 */
class StructuredTextUdiTest {

    @Test
    void viewOpensATextUdiInItsEditorFrame() throws Exception {
        AdcSystem.setProject(AdcProject.NewProject());
        StructuredTextUDI udi = new StructuredTextUDI("Filter");
        udi.setContent("Out := In * 2;");
        EditorDesktopPane[] pane = new EditorDesktopPane[1];
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new EditorDesktopPane();
            UiHub.getInstance().viewProgram(udi);
        });
        // The pane is built before viewProgram in the same event-thread task, and the frame it
        // then holds for the UDI must be a StructuredTextFrame.
        assertInstanceOf(StructuredTextFrame.class, pane[0].findFrame(udi));
        // Unregistering the pane from these three event types stops events raised by later tests
        // from reaching it.
        SwingUtilities.invokeAndWait(() -> {
            EventBus.unregister(ViewEvents.ProgramSourceEvent.class, pane[0]);
            EventBus.unregister(ViewEvents.ProjectEvent.class, pane[0]);
            EventBus.unregister(ViewEvents.DebugEvent.class, pane[0]);
        });
    }

    @Test
    void aLadderBreakpointIsSetBesideATextUdi() {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        // A text UDI in the shared definitions list must not stop a ladder task from taking a
        // breakpoint; the finally block empties the list so the UDI does not carry into other
        // tests.
        UDIDataManager.getInstance().getUDIDefs().add(new StructuredTextUDI("Filter"));
        try {
            // The first task that is not a TextTask is used, and one rung is added so that row 0
            // exists for the breakpoint.
            com.renlalio.common.model.project.AdcTask task = project.getTasks().stream()
                    .filter(t -> !(t instanceof com.renlalio.common.model.project.TextTask)).findFirst().get();
            task.getProgram().getRungs().add(new com.renlalio.common.model.rll.AdcRllRung());
            assertTrue(task.toggleBreakpoint(0, task.getProgramRow(0)));
        } finally {
            UDIDataManager.getInstance().getUDIDefs().clear();
        }
    }

    @Test
    void aStringLocalCommitsUndoablyAndSyntaxErrorsAreListed() throws Exception {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        StructuredTextUDI udi = new StructuredTextUDI("Pump");
        // Undo is enabled and emptied so the single undo at the end reverses a commit made by this
        // test and nothing older.
        UndoManager.enable();
        UndoManager.clear();
        List<String> messages = new ArrayList<>();
        // Create Tags makes Label1 a local string; the message boxes are kept
        try (DialogAnswers answers = new DialogAnswers(d -> {
            // The tag editor dialog is confirmed with OK so Create Tags makes Label1; the text of
            // every other dialog is recorded and the dialog answered with OK.
            if (d instanceof TagEditorDialog) DialogAnswers.button(d, "OK").doClick();
            else messages.add(DialogAnswers.message(d));
            return d instanceof TagEditorDialog || DialogAnswers.option(d, JOptionPane.OK_OPTION);
        })) {
            SwingUtilities.invokeAndWait(() -> {
                // in a window, as the editor desktop holds it
                JFrame window = new JFrame();
                SourceEditorPanel editor = new SourceEditorPanel(udi);
                window.add(editor);
                window.pack();
                // Two valid commits: the first creates Label1 and the second changes its text,
                // which leaves an undo step back to the 'Run' version.
                for (String text : List.of("Label1 := 'Run';\n", "Label1 := 'Stop';\n")) {
                    editor.getEditor().setText(text);
                    assertTrue(editor.commit(true));
                }
                editor.getEditor().setText("Label1 := * 3;\n");
                // The assignment has no left operand for "*", so this commit fails and its error
                // message is recorded.
                assertFalse(editor.commit(true));
                window.dispose();
            });
        }
        assertEquals(113, udi.getActiveTagDictionary().getTag("Label1").getDataType());
        assertTrue(messages.get(0).contains("\nLine 1: "), messages.toString());
        // A single undo restores 'Run', so the failed commit left no undo step in front of the
        // 'Stop' commit.
        UndoManager.undo();
        assertEquals("Label1 := 'Run';\n", udi.getContent());
    }

    @Test
    void aTextUdiIsWrittenAndReadBack() throws Exception {
        AdcSystem.setProject(AdcProject.NewProject());
        // The anonymous subclass gives a manager apart from getInstance(), so only this test's
        // definition is written.
        UDIDataManager udis = new UDIDataManager() { };
        StructuredTextUDI udi = new StructuredTextUDI("Filter");
        udi.setContent("Out := In * 2;");
        udis.getUDIDefs().add(udi);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write returns 0 when it succeeds; reading the bytes back must rebuild a
        // StructuredTextUDI under the name Filter with the same text.
        assertEquals(0, new UdiSerializer().write(udis, out));
        StructuredTextUDI read = (StructuredTextUDI) new UdiSerializer().read(out.toByteArray()).getUDIDefinition("Filter");
        assertEquals("Out := In * 2;", read.getContent());
    }
}
