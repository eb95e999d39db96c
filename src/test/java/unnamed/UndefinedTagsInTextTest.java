/*
 * Runs the structured-text tag block analyzer over a one-line program in a text task, while a
 * dialog handler answers the tag editor with the button named in answer. The project has a CPU
 * module and one tag, Count, so Level is the only name in the program it does not know. The test
 * reads the created tag back from both the tag name dictionary and the project's tag list.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.util.TagEditorDialog;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/**
 * Checking a structured-text program with undefined tags allowed, as the editor's commit does,
 * offers the tags it does not know in the tag editor; OK creates them with the type their use
 * shows.
 */
@org.junit.jupiter.api.Timeout(30)
class UndefinedTagsInTextTest {

	private AdcProject project;
	private TextTask task;
	/**
	 * Read when the tag editor appears, so each test sets it before calling check.
	 */
	private String answer;
	private DialogAnswers answers;

	@BeforeEach
	void newProject() {
		project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		project.getPlcConfig().getPlcSystem().getModules().add(new AdcCpuModule("P2-550", List.of(), 0));
		assertTrue(project.getTagnameDictionary().addTag(new AdcTag("Count", 43)));
		task = new TextTask(3, "Text");
		// Only TagEditorDialog is answered; returning false leaves any other dialog unanswered by
		// this handler.
		answers = new DialogAnswers(d -> {
			if (!(d instanceof TagEditorDialog)) {
				return false;
			}
			DialogAnswers.button(d, answer).doClick();
			return true;
		});
	}

	@AfterEach
	void stop() {
		// The handler is closed after each test so it cannot answer dialogs raised by a later one.
		answers.close();
	}

	private boolean check(String text) {
		task.setContent(text, null);
		// Returns the analyzer's result, which the test expects to be true once the unknown tag
		// has been created.
		return new ProgramAnalyzer.TagBlockAnalyzer(new ParseResult(project), true).parseTagBlocks(task, task.getContent());
	}

	@Test
	void undefinedTagsAreCreatedThroughTheTagEditor() {
		answer = "OK";
		assertTrue(check("Level := Count * 2;\n"));
		AdcTag level = (AdcTag) project.getTagnameDictionary().getTag("Level");
		assertNotNull(level);
		// Level takes type code 43, the same as Count, as its use in the assignment from Count * 2
		// implies.
		assertEquals(43, level.getDataType());
		assertTrue(project.getTags().contains(level));
	}
}
