/*
 * Exercises the structured-text editor for a TextTask the way the EditorDesktopPane opens it.
 * Posting an ADDED ProgramSourceEvent puts a frame for the task on the desktop, and every test
 * reaches its SourceEditorPanel through that frame. The tests cover find and replace, commits
 * refused by the checker, commits as undoable steps, caret moves from location and debug events,
 * the go-to-line dialog, the unsaved notice, and closing with uncommitted text. Modal dialogs are
 * answered by DialogAnswers handlers that apply only inside the try block that opens them. The
 * project and the undo history are static state, so setup replaces the project and clears the
 * history before each test.
 */
package com.renlalio.apps.pac.editor.stext;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;
import static unnamed.DialogAnswers.message;
import static unnamed.DialogAnswers.option;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.fife.rsta.ui.search.SearchEvent;
import org.fife.ui.rtextarea.SearchContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.desktop.EditorDesktopPane;
import com.renlalio.apps.pac.editor.ladder.EditorFrame;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.DebugController;
import unnamed.DialogAnswers;
import unnamed.TagNameDictionary;

/**
 * The structured-text editor as the desktop opens it: a text task's frame on the editor desktop,
 * holding its SourceEditorPanel.
 */
class SourceEditorPanelTest {

	private JFrame window;
	private EditorDesktopPane desktop;
	private TextTask task;

	@BeforeEach
	void openEditor() throws Exception {
		AdcProject project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		// The project gets a CPU module and two tags, Run and Count, which the texts below name.
		project.getPlcConfig().getPlcSystem().getModules().add(new AdcCpuModule("P2-550", List.of(), 0));
		TagNameDictionary tags = project.getTagnameDictionary();
		assertTrue(tags.addTag(new AdcTag("Run", 14)));
		assertTrue(tags.addTag(new AdcTag("Count", 43)));
		task = new TextTask(3, "Text");
		assertTrue(project.addTask(task));
		// With the history cleared, canUndo and undo see only the steps made inside the test.
		UndoManager.clear();
		// the debugger's controller starts by taking any program counter away; let it settle
		DebugController.getInstance();
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			window = new JFrame();
			desktop = new EditorDesktopPane();
			window.setContentPane(desktop);
			window.setSize(900, 600);
			window.setVisible(true);
			// The ADDED event is posted on the event thread after the desktop is visible; the
			// desktop answers it by opening the task's frame.
			EventBus.post(new ViewEvents.ProgramSourceEvent(ViewEvents.ProgramSourceEvent.Type.ADDED, task));
		});
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	/**
	 * Looks the frame up again on every call and fails with a message if the desktop has none for
	 * the task; the cast to SourceEditorPanel is what a text task's frame holds.
	 */
	private SourceEditorPanel editor() {
		EditorFrame frame = desktop.findFrame(task);
		assertNotNull(frame, "the task's frame is on the desktop");
		return (SourceEditorPanel) frame.getEditor();
	}

	/** Runs the work on the event thread, closing the first modal dialog it opens; gives that dialog's message. */
	private String closingDialog(Runnable work) throws Exception {
		// Only the first dialog that has a message is recorded and disposed; any later dialog, and
		// any dialog without a message, gets false and is left alone.
		AtomicReference<String> message = new AtomicReference<>();
		try (DialogAnswers closer = new DialogAnswers(d -> {
			if (message.get() != null || message(d) == null)
				return false;
			message.set(message(d));
			d.dispose();
			return true;
		})) {
			// The try closes the handler once the work has returned from the event thread.
			SwingUtilities.invokeAndWait(work);
		}
		// Null when no dialog with a message appeared while the work ran.
		return message.get();
	}

	@Test
	void findsAndReplacesInTheText() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			SourceEditorPanel panel = editor();
			panel.getEditor().setText("Count := Count + 1;\nRun := Count > 5;\n");
			panel.getEditor().setCaretPosition(0);
			SearchContext context = new SearchContext("Count", true);
			// Two finds from caret 0 move to the second match: in "Count := Count + 1;" the second
			// Count starts at offset 9, which is five letters plus the four characters of " := ".
			panel.searchEvent(new SearchEvent(this, SearchEvent.Type.FIND, context));
			panel.searchEvent(new SearchEvent(this, SearchEvent.Type.FIND, context));
			assertEquals(9, panel.getEditor().getSelectionStart(), "the second find selects the second Count");
			assertEquals("Count", panel.getSelectedText());

			context.setReplaceWith("Total");
			// Replace all changes every Count, including the one on the second line; only the
			// editor's text changes, so the panel now has uncommitted changes.
			panel.searchEvent(new SearchEvent(this, SearchEvent.Type.REPLACE_ALL, context));
			assertEquals("Total := Total + 1;\nRun := Total > 5;\n", panel.getEditor().getText());
			assertTrue(panel.hasUncommittedChanges());
		});
	}

	@Test
	void commitReportsTheCheckersErrorsByLineAndKeepsTheSource() throws Exception {
		String text = "Count := Count + 1;\nIF Run THEN\n  Count := 'full';\nEND_IF;\n";
		SwingUtilities.invokeAndWait(() -> editor().getEditor().setText(text));
		boolean[] committed = { true };
		// committed starts as true, so a false result proves that commit ran and refused; the call
		// runs inside closingDialog so the error box is caught and its text returned.
		String message = closingDialog(() -> committed[0] = editor().commit(false));

		assertFalse(committed[0]);
		assertNotNull(message, "an error box was shown");
		assertTrue(message.contains("Line 3: ") && message.contains("'Count'"), message);
		// A refused commit leaves three things unchanged: the task's content stays empty, no undo
		// step is recorded, and the editor's text is still uncommitted.
		assertEquals("", task.getContent(), "a refused commit leaves the source as it was");
		assertFalse(UndoManager.canUndo(), "and records no step");
		SwingUtilities.invokeAndWait(() -> assertTrue(editor().hasUncommittedChanges()));
	}

	@Test
	void aCommitIsOneStepThatUndoAndRedoTakeBackAndApplyAgain() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			SourceEditorPanel panel = editor();
			panel.getEditor().setText("Count := Count + 1;\n");
			// A successful commit copies the text into the task, clears the uncommitted flag and
			// marks the task dirty.
			assertTrue(panel.commit(false));
			assertEquals("Count := Count + 1;\n", task.getContent());
			assertFalse(panel.hasUncommittedChanges());
			assertTrue(task.getDirty());

			// Undo restores the task's earlier empty content but leaves the editor's text alone,
			// so that text differs from the task again.
			UndoManager.undo();
			assertEquals("", task.getContent());
			assertEquals("Count := Count + 1;\n", panel.getEditor().getText(), "the text stays in the editor");
			assertTrue(panel.hasUncommittedChanges(), "and is uncommitted again");

			UndoManager.redo();
			assertEquals("Count := Count + 1;\n", task.getContent());
			assertFalse(panel.hasUncommittedChanges());

			// without changes a commit records nothing new
			assertTrue(panel.commit(false));
			// A single undo goes back to the empty text rather than to the redone text, which
			// shows that the second commit added no step.
			UndoManager.undo();
			assertEquals("", task.getContent());
		});
	}

	@Test
	void aDisabledTasksTextIsTakenUncheckedAndTheCommitCanBeUndone() throws Exception {
		// With this scan option the commit takes the text even though it names Level, a tag the
		// project does not define.
		task.setScanOption(3);
		SwingUtilities.invokeAndWait(() -> {
			SourceEditorPanel panel = editor();
			panel.getEditor().setText("Level := 'full';\n");
			assertTrue(panel.commit(false));
			assertEquals("Level := 'full';\n", task.getContent());
			// Even an unchecked commit records an undoable step.
			assertTrue(UndoManager.canUndo(), "the commit's step is closed and recorded");
			UndoManager.undo();
			assertEquals("", task.getContent());
		});
	}

	@Test
	void goingToAPlaceAndTheProgramCounterMoveTheCaretToTheirLine() throws Exception {
		SwingUtilities.invokeAndWait(() -> editor().getEditor().setText("Count := 1;\nRun := Count > 0;\nCount := 2;\n"));
		SwingUtilities.invokeAndWait(() -> EventBus.post(new ViewEvents.ProgramSourceEvent(ViewEvents.ProgramSourceEvent.Type.LOCATION,
				new ViewEvents.ProgramSourceEvent.Location(task, 1, 4))));
		SwingUtilities.invokeAndWait(() -> {
			SourceTextArea area = editor().getEditor();
			assertEquals(1, area.getCaretLineNumber());
			assertEquals(4, area.getCaretOffsetFromLineStart());
		});

		task.setProgramCounter(2);
		SwingUtilities.invokeAndWait(() -> EventBus.post(new ViewEvents.DebugEvent(ViewEvents.DebugEvent.Type.DEBUG, task)));
		SwingUtilities.invokeAndWait(() -> {
			SourceTextArea area = editor().getEditor();
			assertEquals(2, area.getEditHistory().getProgramCounter());
			assertEquals(2, area.getCaretLineNumber());
		});
	}

	@Test
	void theGoToLineButtonAsksForALineAndMovesTheCaretThere() throws Exception {
		SwingUtilities.invokeAndWait(() -> editor().getEditor().setText("Count := 1;\nRun := Count > 0;\nCount := 2;\n"));
		try (DialogAnswers answer = new DialogAnswers(d -> {
			if (!(d instanceof org.fife.rsta.ui.GoToDialog))
				return false;
			find(d.getContentPane(), javax.swing.JTextField.class).setText("3");
			d.getRootPane().getDefaultButton().doClick();
			return true;
		})) {
			// The button is found by its action's name; a button without an action yields null and
			// so never matches.
			SwingUtilities.invokeAndWait(() -> find(editor().getDesktopPanel(), javax.swing.JButton.class,
					b -> "Go To Line".equals(b.getAction() == null ? null : b.getAction().getValue(javax.swing.Action.NAME))).doClick());
		}
		SwingUtilities.invokeAndWait(() -> assertEquals(2, editor().getEditor().getCaretLineNumber()));
	}

	@Test
	void committedTextIsUnsavedUntilTheProjectIsSavedAndAgainAfterADownload() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			SourceEditorPanel panel = editor();
			// The first JLabel in the panel's desktop component is the notice whose text tells
			// whether the work is saved.
			javax.swing.JLabel notice = find(panel.getDesktopPanel(), javax.swing.JLabel.class, l -> true);
			assertFalse(notice.getText().contains("Not saved"), notice.getText());
			panel.getEditor().setText("Count := 1;\n");
			assertTrue(panel.commit(false));
			assertTrue(notice.getText().contains("Not saved"), notice.getText());

			// A SAVED project event clears the notice, and a DOWNLOADED event brings it back for
			// the same committed text.
			EventBus.post(new com.renlalio.apps.pac.view.events.ProjectChangedEvent(AdcSystem.getProject(),
					ViewEvents.ProjectEvent.Type.SAVED));
			assertFalse(notice.getText().contains("Not saved"), notice.getText());
			EventBus.post(new com.renlalio.apps.pac.view.events.ProjectChangedEvent(AdcSystem.getProject(),
					ViewEvents.ProjectEvent.Type.DOWNLOADED));
			assertTrue(notice.getText().contains("Not saved"), notice.getText());
		});
	}

	@Test
	void closingWithUncommittedChangesAsksAndNoDropsThem() throws Exception {
		SwingUtilities.invokeAndWait(() -> editor().getEditor().setText("Count := 5;\n"));
		EditorFrame frame = desktop.findFrame(task);
		AtomicReference<String> question = new AtomicReference<>();
		// The first message dialog is the question asked on close; answering No lets the frame
		// close and drops the editor's text, so the task's content stays empty.
		try (DialogAnswers no = new DialogAnswers(d -> {
			if (question.get() != null || message(d) == null)
				return false;
			question.set(message(d));
			return option(d, JOptionPane.NO_OPTION);
		})) {
			// The close action runs on the event thread while the handler is in force.
			SwingUtilities.invokeAndWait(() -> frame.doDefaultCloseAction());
		}
		assertTrue(question.get().contains("uncommitted changes"), String.valueOf(question.get()));
		assertTrue(frame.isClosed());
		assertEquals("", task.getContent());
		// Once the frame is closed, the desktop no longer finds a frame for the task.
		assertNull(desktop.findFrame(task));
	}
}
