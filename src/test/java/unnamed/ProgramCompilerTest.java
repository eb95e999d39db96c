package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/**
 * Needs the P1-540 CPU's memory configuration on the class path (core/conf/P1-540.properties with
 * SYS_MEM_START_ADDR), which ParseResult reads through AdcProject.getStartAddress.
 */
class ProgramCompilerTest {

	private AdcProject project;
	private TextTask task;
	private List<AbstractOperandBinding> code;
	private ParseResult result;
	private ProgramAnalyzer.ModelAnalyzer analyzer;

	@BeforeEach
	void newProject() {
		project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		UndoManager.enable();
		// the CPU's memory configuration gives the address the program's data starts at
		project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
		TagNameDictionary tags = project.getTagnameDictionary();
		AdcTag t1 = new AdcTag("T1", 300, "TON", false);
		for (AdcTag tag : List.of(new AdcTag("Start", 14), new AdcTag("Stop", 14), new AdcTag("Count", 43),
				new AdcTag("Mode", 43), new AdcTag("I", 43), new AdcTag("Total", 43), new AdcTag("Speed", 63),
				new AdcTag("Level", 63), new AdcTag("Levels", 1043, null, 0, false, 0, 4), t1)) {
			assertTrue(tags.addTag(tag));
		}
		tags.addTags(t1.getStructureElements());
		task = (TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
	}

	/** Compiles the text as the project's text task and keeps the instructions and messages. */
	private boolean compile(String text) {
		task.setContent(text, null);
		result = new ParseResult(project);
		analyzer = new ProgramAnalyzer.ModelAnalyzer(result);
		boolean ok = analyzer.parseSource(task, task.getContent());
		code = ok ? analyzer.getTags() : null;
		return ok;
	}

	/** Each instruction's name; a jump or coil also names the list index it goes to, or "?". */
	private List<String> listing() {
		return code.stream().map(i -> !(i instanceof Coil coil) ? i.getName()
			: i.getName() + ">" + coil.getOwners().stream().filter(code::contains)
				.map(o -> String.valueOf(code.indexOf(o))).findFirst().orElse("?")).toList();
	}

	/** Operands from to to (exclusive) of the instruction at index. */
	private String operands(int index, int from, int to) {
		return ((Instruction2) code.get(index)).getOperands().subList(from, to).toString();
	}

	private List<String> messages() {
		return result.getErrorList().stream().map(Diagnostics::getMessage).toList();
	}

	@Test
	void structuredTextCompilesIntoInstructionsWithResolvedJumps() {
		assertTrue(compile(String.join("\n",
			"IF Start AND NOT Stop THEN",
			"  Count := Count + 1;",
			"ELSE",
			"  Count := 0;",
			"END_IF;",
			"CASE Mode OF",
			"  1: Speed := 10.0;",
			"  2..3: Speed := SQRT(Level);",
			"ELSE",
			"  Speed := 0.0;",
			"END_CASE;",
			"FOR I := 1 TO 4 DO",
			"  Total := Total + Levels[I];",
			"END_FOR;",
			"T1(Start, 2000);")), messages().toString());

		assertEquals(List.of("AND2_D1N1", "NOT", "JMPC>5", "MATH", "JMP>6", "CPY",
			"COMP", "JMPC>10", "CPY", "JMP>17", "COMP", "COMP", "OR2_D2N0", "JMPC>16", "MATH", "JMP>17", "CPY",
			"CPY", "COMP", "JMPC>23", "MATH", "MATH", "JMP>18",
			"CPY", "TON"), listing(), code.toString());
		assertEquals("[Start, Stop]", operands(0, 0, 1));
		assertEquals("[0, Count]", operands(5, 4, 6));
		assertEquals("[1, Mode, 1]", operands(6, 0, 3));
		assertEquals("[4, Mode, 2]", operands(10, 0, 3));
		assertEquals("[2, I, 4]", operands(18, 0, 3));
		assertEquals("[Start, T1.IN, 2000, T1.PT]", operands(23, 4, 8));
	}

	@Test
	void exitLeavesItsLoopAndReturnWaitsForTheEndOfTheTask() {
		assertTrue(compile(String.join("\n",
			"WHILE Count < 10 DO",
			"  Count := Count + 1;",
			"  IF Count = 5 THEN EXIT; END_IF;",
			"END_WHILE;",
			"RETURN;")), messages().toString());

		// the IF's false branch and the loop's end go back to the loop test, EXIT past the loop
		assertEquals(List.of("COMP", "JMPC>8", "MATH", "COMP", "NOT", "JMPC>0", "COIL>8", "JMP>0", "COIL>?"),
			listing(), code.toString());
		// RETURN goes to whatever ends the task
		analyzer.applyTag(code.get(2), true);
		assertEquals("COIL>2", listing().get(8));
	}

	@Test
	void anEdgeInASelectionKeepsItsOwnMode() {
		assertTrue(compile("Count := SEL(FALLING_EDGE(Stop), 1, 2);"), messages().toString());

		// the edge is emitted when the selection is, and still takes the falling edge's mode 1
		assertEquals(List.of("NOE", "SWITCH"), listing(), code.toString());
		assertEquals("[1, Stop]", operands(0, 1, 3));
	}

	@Test
	void arrayCopyRangesAreCheckedAgainstTheArrays() {
		assertTrue(compile("ARRAY_COPY(Levels, Levels, 1, 5, 1);"));
		assertEquals(List.of("source end column index is out of range"), messages());

		assertTrue(compile("ARRAY_COPY(Levels, Levels, 3, 2, 1);"));
		assertEquals(List.of("source start column index cannot be greater than end index"), messages());

		assertTrue(compile("ARRAY_COPY(Levels, Levels, 1, 4, 1);"));
		assertEquals(List.of(), messages());
	}
}
