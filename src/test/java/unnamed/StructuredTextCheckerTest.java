/*
 * Runs structured text through the project's tag block analyzer and checks the messages it
 * reports, each tied to a line counted from 1. Before each test, newProject makes a new project
 * current, adds a CPU module and the tags Run, Count and the five-element array Levels, and
 * creates the TextTask that check loads each text into. The tests cover a type mismatch, an
 * undefined tag, EXIT and CONTINUE outside a loop, a constant index past the array's end, a tag
 * used with a changing number of indexes, and a CASE label too large to be an integer.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

class StructuredTextCheckerTest {

	private AdcProject project;
	private TextTask task;

	@BeforeEach
	void newProject() {
		project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		project.getPlcConfig().getPlcSystem().getModules().add(new AdcCpuModule("P2-550", List.of(), 0));
		TagNameDictionary tags = project.getTagnameDictionary();
		// Each addTag must succeed, so a clash in setup fails here rather than showing up later as
		// an undefined tag.
		for (AdcTag tag : List.of(new AdcTag("Run", 14), new AdcTag("Count", 43),
				new AdcTag("Levels", 1043, null, false, 5))) {
			assertTrue(tags.addTag(tag));
		}
		task = new TextTask(3, "Text");
	}

	/**
	 * Checks the text as the project's tag block analysis does and gives each message as
	 * "line: message", lines counted from 1.
	 */
	private List<String> check(String text, boolean expectValid) {
		task.setContent(text, null);
		// A new analyzer on each call keeps errors from an earlier check out of this one's list.
		ProgramAnalyzer.TagBlockAnalyzer analyzer = new ProgramAnalyzer.TagBlockAnalyzer(new ParseResult(project), false);
		assertEquals(expectValid, analyzer.parseTagBlocks(task, task.getContent()));
		// position[0] is a 0-based line, so an error on the third line reads "3: ..."; a message
		// with no position reads "?: ...".
		return analyzer.getErrors().stream()
				.map(d -> (d.getPosition() == null ? "?" : String.valueOf(d.getPosition()[0] + 1)) + ": " + d.getMessage())
				.collect(Collectors.toList());
	}

	@Test
	void typeErrorAndUndefinedTagAreReportedAtTheirLines() {
		List<String> errors = check("Count := Count + 1;\n"
				+ "IF Run THEN\n"
				+ "  Count := 'full';\n"
				+ "END_IF;\n"
				+ "Level := Count * 2;\n", false);

		assertEquals(2, errors.size(), errors.toString());
		assertTrue(errors.get(0).startsWith("3: ") && errors.get(0).contains("'Count'") && errors.get(0).contains("STRING"),
				errors.get(0));
		assertEquals("5: undefined tag 'Level'", errors.get(1));
	}

	@Test
	void loopExitsAndConstantIndexesAreCheckedAgainstTheirContext() {
		// EXIT inside WHILE and Levels[5] on a five-element array raise no message.
		assertEquals(List.of(), check("WHILE Run DO\n  EXIT;\nEND_WHILE;\nLevels[5] := 1;\n", true));

		List<String> errors = check("EXIT;\n"
				+ "FOR Count := 1 TO 5 DO\n"
				+ "  CONTINUE;\n"
				+ "END_FOR;\n"
				+ "CONTINUE;\n"
				+ "Levels[6] := Levels[2];\n", false);

		assertEquals(List.of("1: invalid EXIT statement", "5: invalid CONTINUE statement",
				"6: array column index out of bounds"), errors);
	}

	@Test
	void undefinedTagUsedWithFewerIndexesReportsTheRankChange() {
		List<String> errors = check("Grid[1, 2] := 1;\nGrid[3] := 2;\n", false);

		assertTrue(errors.contains("2: inconsistent array rank for tag 'Grid'"), errors.toString());
	}

	@Test
	void caseLabelThatIsNoIntegerIsReported() {
		List<String> errors = check("CASE Count OF\n1..3: Run := TRUE;\n99999999999999999999: Run := FALSE;\nEND_CASE;\n", false);

		assertTrue(errors.contains("3: invalid case label '99999999999999999999'"), errors.toString());
	}
}
