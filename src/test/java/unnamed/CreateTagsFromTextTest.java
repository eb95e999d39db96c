package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.util.TagEditorDialog;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.system.AdcSystem;

/**
 * A structured-text task's undefined tags go through Create Tags (the tag editor the checker opens)
 * and the program then compiles with them, as Save As compiles it.
 */
@org.junit.jupiter.api.Timeout(30)
class CreateTagsFromTextTest {

	private AdcProject project;
	private TextTask task;

	@BeforeEach
	void newProject() {
		project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
		task = (TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
	}

	/** Checks the text with undefined tags allowed; Create Tags is answered OK, its offered types kept. */
	private List<Integer> createTags(String text) throws Exception {
		List<Integer> offered = new ArrayList<>();
		try (DialogAnswers answers = new DialogAnswers(d -> {
			if (!(d instanceof TagEditorDialog)) return false;
			JTable table = DialogAnswers.find(d, JTable.class);
			// the data type column's editor lists the types offered
			table.editCellAt(0, 2);
			JComboBox<?> types = (JComboBox<?>) table.getEditorComponent();
			for (int i = 0; i < types.getItemCount(); i++) offered.add((Integer) types.getItemAt(i));
			// leaving the cell keeps the type shown
			table.getCellEditor().stopCellEditing();
			SwingDriver.button(d, "OK").doClick();
			return true;
		})) {
			task.setContent(text, null);
			assertTrue(new ProgramAnalyzer.TagBlockAnalyzer(new ParseResult(project), true).parseTagBlocks(task, task.getContent()));
		}
		return offered;
	}

	private List<String> compileErrors(String text) {
		task.setContent(text, null);
		ParseResult result = new ParseResult(project);
		new ProgramAnalyzer.ModelAnalyzer(result).parseSource(task, task.getContent());
		return result.getErrorList().stream().map(Diagnostics::getMessage).toList();
	}

	@Test
	void anArrayCreatedFromRowAndColumnIndexesCompilesWithThem() throws Exception {
		createTags("Grid[2,3] := 1;\n");
		// 2 rows of 3 columns, column size first
		assertEquals("[3, 2]", java.util.Arrays.toString(project.getTagnameDictionary().getTag("Grid").getDimensions()));
		assertEquals(List.of(), compileErrors("Grid[2,3] := 1;\n"));
		assertEquals(List.of("array row index out of bounds"), compileErrors("Grid[3,2] := 1;\n"));
	}

	@Test
	void anArrayTargetIsOfferedAndCreatedAsAnArray() throws Exception {
		List<Integer> offered = createTags("Matrix[2,2] := 1.5;\n");
		assertTrue(offered.contains(2063), offered.toString());
		assertEquals(2063, project.getTagnameDictionary().getTag("Matrix").getDataType());
	}

	@Test
	void aNewTagIsOfferedOnlyTheTypesItsUseAllows() throws Exception {
		List<Integer> offered = createTags("Level := 1.5;\n");
		assertTrue(offered.contains(63), offered.toString());
		// no structure, string or bit, and none that only the modules or the CPU write
		assertTrue(offered.stream().allMatch(t -> TagTypes.isNumericType(t) && !TagTypes.isReadOnlyType(t)), offered.toString());
		assertEquals(63, project.getTagnameDictionary().getTag("Level").getDataType());
	}
}
