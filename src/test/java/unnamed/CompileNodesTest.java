/*
 * Builds structured-text compile nodes directly against a ProgramCompiler made for a fresh project
 * with a P2-550 CPU module. Each test either binds a node tree and inspects the instructions
 * appended to the compiler, or asks a call node for its argument errors. The emitted helper reads
 * only the instructions added after a recorded start index, so output from setup is not counted.
 * The LIMIT test instead goes through the model analyzer, parsing a one-line text task.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/** The compile nodes of structured text: what they emit and the calls they reject. */
class CompileNodesTest {

	private AdcProject project;
	private ProgramCompiler compiler;

	@BeforeEach
	void newCompiler() {
		project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		project.getPlcConfig().getPlcSystem().getModules().add(new AdcCpuModule("P2-550", List.of(), 0));
		compiler = new ProgramCompiler(new ParseResult(project), null);
	}

	private static TerminalNode token(int type, String text) {
		return new TerminalNodeImpl(new CommonToken(type, text));
	}

	private TagElement tag(String name, int dataType) {
		return new TagElement(compiler, new AdcTag(name, dataType));
	}

	/**
	 * Returns the instructions from index from up to the compiler's current count. A test records
	 * getInstructionCount before binding and so sees only its own output.
	 */
	private List<Instruction2> emitted(int from) {
		List<Instruction2> list = new ArrayList<>();
		for (int i = from; i < compiler.getInstructionCount(); i++) {
			list.add((Instruction2) compiler.instructionAt(i));
		}
		return list;
	}

	@Test
	void aLimitCallInStructuredTextCompilesToOneLmtInstructionIntoItsTarget() {
		project.getTagnameDictionary().addTag(new AdcTag("X", 43));
		project.getTagnameDictionary().addTag(new AdcTag("Y", 43));
		String text = "X := LIMIT(0, Y, 10);";
		TextTask task = new TextTask(1, "Main");
		task.setContent(text, new TreeSet<>());
		ProgramAnalyzer.ModelAnalyzer analyzer = new ProgramAnalyzer.ModelAnalyzer(new ParseResult(project));

		assertTrue(analyzer.parseSource(task, text));

		List<AbstractOperandBinding> code = analyzer.getTags();
		assertEquals(1, code.size());
		Instruction2 lmt = (Instruction2) code.get(0);
		assertEquals("LMT", lmt.getName());
		// true, max, min, input, two empty slots, the target
		List<Expr> operands = lmt.getOperands();
		// Operands 1 to 3 are the max 10, the min 0 and the input Y, in a different order from
		// LIMIT's arguments (0, Y, 10). The target X sits at index 6.
		assertEquals(List.of("10", "0", "Y"), operands.subList(1, 4).stream().map(e -> e.getName()).toList());
		assertEquals("X", operands.get(6).getName());
	}

	@Test
	void nestedArithmeticCompilesToOneMathInstructionListingInnerFunctionsFirst() {
		int start = compiler.getInstructionCount();
		Expr sum = new MathInstruction(compiler, token(45, "+"), List.of(tag("A", 43), tag("B", 43)));
		Expr product = new MathInstruction(compiler, token(47, "*"), List.of(sum, tag("C", 43)));

		// Binding the outer product also binds the inner sum. The two operations emit one MATH
		// instruction between them, and the value bind returns is that instruction's last operand.
		Expr result = product.bind(null);

		List<Instruction2> math = emitted(start);
		assertEquals(1, math.size());
		assertEquals("MATH", math.get(0).getName());
		List<Expr> operands = math.get(0).getOperands();
		// scan string, code count 2, ADD's code 0, MULTIPLY's code 2, then the operand count
		assertEquals(List.of("2", "0", "2"), operands.subList(1, 4).stream().map(Object::toString).toList());
		assertSame(result, operands.get(operands.size() - 1));
	}

	@Test
	void logicInputsReduceToTheAndFormNamedByTheirCounts() {
		int start = compiler.getInstructionCount();
		LogicElement a = new LogicElement(compiler, new AdcTag("A", 14));
		LogicElement b = new LogicElement(compiler, new AdcTag("B", 14));
		// invert returns an Expr, which is cast back to a LogicElement so it can be an input of
		// the outer AND.
		LogicElement notC = (LogicElement) new LogicElement(compiler, new AdcTag("C", 14)).invert();
		LogicElement and = new LogicElement(compiler, new LogicElement(compiler, a, b, LogicElement.Junction.AND),
			notC, LogicElement.Junction.AND);

		and.bind(null);

		// The AND of A and B, nested inside an AND with not-C, must reduce to a single three-input
		// instruction rather than two.
		assertEquals(List.of("AND3_D2N1"), emitted(start).stream().map(Instruction2::getName).toList());
	}

	@Test
	void arrayFillRejectsConstantColumnsOutsideTheArrayAndAMissingRowIndex() {
		TagElement levels = new TagElement(compiler, new AdcTag("Levels", 2043, null, 0, false, 0, 4, 3));
		Instruction afill = Instruction.getByCode(119);
		List<Expr> args = Arrays.asList(new TagElement(compiler, 5), levels, new TagElement(compiler, 0), new TagElement(compiler, 99));

		// The column values 0 and 99 are both out of range for Levels, and the row indexes are
		// missing. The errors must come in this order: row indexes first, then the start column,
		// then the end column.
		List<String> errors = new ArrayFillInstruction(compiler, token(119, "AFILL"), args, afill.getDefaults()).collectErrors();

		assertEquals(List.of("missing arguments for row indexes",
			"source start column index is out of range",
			"source end column index is out of range"), errors);
	}

	@Test
	void arrayFillWithoutColumnIndexesReportsThemMissing() {
		TagElement levels = new TagElement(compiler, new AdcTag("Levels", 1043, null, 0, false, 0, 4));
		List<Expr> args = List.of(new TagElement(compiler, 5), levels);

		// With only the value and the array given, the column indexes are the first thing reported
		// missing.
		assertEquals(List.of("missing arguments for column indexes"),
			new ArrayFillInstruction(compiler, token(119, "AFILL"), args, Instruction.getByCode(119).getDefaults()).collectErrors());
	}

	@Test
	void callsWithBadArgumentsAreRejected() {
		List<Expr> bits = List.of(tag("B1", 14), tag("B2", 14), tag("B3", 14), tag("B4", 14), tag("B5", 14));
		List<Expr> gray = new ArrayList<>(List.of(new TagElement(compiler, 1)));
		gray.addAll(bits);
		List<Expr> bad = new ArrayList<>(List.of(new TagElement(compiler, 2)));
		bad.addAll(bits);
		// Encoder type 1 passes the type check and 2 fails it. Other errors may also be listed, so
		// only this message is looked for.
		assertFalse(new AbsEncoder(compiler, 0x8d, gray).collectErrors().contains("encoder type must be a constant of 0 or 1"));
		assertTrue(new AbsEncoder(compiler, 0x8d, bad).collectErrors().contains("encoder type must be a constant of 0 or 1"));

		// a word unpack with no output
		assertEquals(List.of("requires at least one output parameters"),
			new PackInstruction(compiler, 157, Arrays.asList(tag("W", 43), null)).collectErrors());
	}
}
