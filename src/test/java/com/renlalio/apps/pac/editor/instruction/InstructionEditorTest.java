/*
 * Exercises the CPY and DSTAT instruction editors against a grid whose replaceInstruction only
 * records what it is handed, so each test can check what a commit passed on. Before each test a
 * new project is made current and five tags go into its dictionary, which the grid then serves as
 * its tag dictionary. Editors are opened through open, so closeEditors can dispose them
 * afterwards. Cells are filled through the table's own cell editor. Commits run inside messageOf,
 * which closes any message dialog and returns its text so the validation wording can be asserted.
 */
package com.renlalio.apps.pac.editor.instruction;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;
import static unnamed.DialogAnswers.message;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.grid.GridEditor;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.instruction.AdcInst_DSTAT;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.DependentCheckBox;
import unnamed.DialogAnswers;
import unnamed.OperandField;
import unnamed.OperandTable;
import unnamed.TagDictionary;
import unnamed.TagNameDictionary;

class InstructionEditorTest {

	/**
	 * Set by newProject before each test; the grid's getTagDictionary returns whatever it holds at
	 * the time of the call, so editors see the current test's tags.
	 */
	private TagNameDictionary tags;
	/** The instructions the grid was handed, original then edited copy. */
	private final List<AdcInstruction[]> replaced = new ArrayList<>();
	/**
	 * Every editor opened through open, kept so closeEditors can dispose it after the test.
	 */
	private final List<InstructionEditor> opened = new ArrayList<>();

	/**
	 * Grid the editors are opened against: it offers no parent component, hands out the current
	 * tag dictionary, and records each replacement while reporting it as accepted.
	 */
	private final GridEditor grid = new GridEditor() {
		@Override
		public Component getEditorParent() {
			return null;
		}

		@Override
		public TagDictionary getTagDictionary() {
			return tags;
		}

		@Override
		public boolean replaceInstruction(AdcInstruction original, AdcInstruction edited) {
			// Kept as a pair so tests can check that the original is the same object passed in,
			// and what the edited copy holds.
			replaced.add(new AdcInstruction[] { original, edited });
			// Returning true tells the editor the replacement was accepted.
			return true;
		}
	};

	/**
	 * Runs before each test so every test starts from a fresh project with the same five tags; A
	 * and B share a type code, so a copy from A to B is valid.
	 */
	@BeforeEach
	void newProject() {
		AdcProject project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		tags = project.getTagnameDictionary();
		tags.addTag(new AdcTag("A", 43));
		tags.addTag(new AdcTag("B", 43));
		tags.addTag(new AdcTag("Real", 63));
		tags.addTag(new AdcTag("Text", 113));
		tags.addTag(new AdcTag("Input", 11));
	}

	@AfterEach
	void closeEditors() {
		// AfterEach still runs when a test fails part way, so no editor window outlives its test.
		opened.forEach(Window::dispose);
	}

	/**
	 * Fails at once if no editor exists for the instruction, and records the editor for disposal.
	 */
	private InstructionEditor open(AdcInstruction inst) {
		InstructionEditor editor = InstructionEditor.editorFor(grid, inst);
		assertNotNull(editor);
		opened.add(editor);
		return editor;
	}

	/** Types the text into a table cell through the table's own cell editor. */
	private static void type(OperandTable table, int row, int col, String text) {
		// editCellAt must start editing, or there is no editor component to cast; the text then
		// sits only in the cell editor, where the commit picks it up.
		assertTrue(table.editCellAt(row, col));
		((JTextField) table.getEditorComponent()).setText(text);
	}

	private static OperandField field(InstructionEditor editor, String name) {
		// Searches the editor's content pane for the operand field whose component name matches.
		return find(editor.getContentPane(), OperandField.class, f -> name.equals(f.getName()));
	}

	/**
	 * Runs the commit, closing the message it shows; the message, or null when it showed none,
	 * with the commit's result.
	 */
	private static String messageOf(BooleanSupplier commit, boolean expected) {
		// Holds the last message text seen; it stays null when no dialog with a message appeared.
		AtomicReference<String> message = new AtomicReference<>();
		// A dialog with a message has its text recorded and is disposed; one without a message is
		// passed over by returning false.
		try (DialogAnswers closer = new DialogAnswers(d -> {
			if (message(d) == null)
				return false;
			message.set(message(d));
			d.dispose();
			return true;
		})) {
			// The commit runs inside the try, so the answerer is active for any dialog the commit
			// opens.
			assertEquals(expected, commit.getAsBoolean());
		}
		return message.get();
	}

	private static List<String> names(List<AdcDataOperand> ops) {
		// Null operands stay as null entries, so empty slots show up in the lists compared.
		return ops.stream().map(op -> op == null ? null : op.getTagNameData()).collect(Collectors.toList());
	}

	@Test
	void cpyEditorRowsBecomeTheInstructionsOperands() {
		AdcInst_CPY cpy = new AdcInst_CPY();
		InstructionEditor editor = open(cpy);
		assertTrue(editor instanceof AdcInst_CPY_Editor);
		OperandTable table = find(editor.getContentPane(), OperandTable.class, t -> true);
		// Row 0 gets both a source and a destination; row 1 gets only a destination.
		type(table, 0, 0, "A");
		type(table, 0, 1, "B");
		// the second row goes on copying A, to a real
		type(table, 1, 1, "Real");

		// No message and a true result mean every row passed validation.
		assertNull(messageOf(editor::commit, true));

		assertEquals(1, replaced.size());
		assertSame(cpy, replaced.get(0)[0]);
		AdcInst_CPY edited = (AdcInst_CPY) replaced.get(0)[1];
		// The source list keeps a null for row 2, which had no source cell of its own, while the
		// destination list holds both rows.
		assertEquals(java.util.Arrays.asList("A", null), names(edited.getSourceItems()));
		assertEquals(List.of("B", "Real"), names(edited.getDestItems()));
		// Tags come out in row order with the empty source cell left out: A, B, then Real.
		assertEquals(List.of(tags.getTag("A"), tags.getTag("B"), tags.getTag("Real")),
				edited.getDataOperands().stream().map(AdcDataOperand::getTag).collect(Collectors.toList()));
		assertTrue(cpy.getDataOperands().isEmpty(), "the original stays as it was, for undo");
	}

	@Test
	void dstatRefusesFewerThanTwoInputs() {
		InstructionEditor editor = open(new AdcInst_DSTAT());
		assertTrue(editor instanceof AdcInst_DSTAT_Editor);
		field(editor, "Output").setText("B");
		OperandTable inputs = find(editor.getContentPane(), OperandTable.class, t -> true);
		// Only one input entry, in row 0, so the commit is refused and nothing reaches the grid.
		type(inputs, 0, 0, "A");

		assertEquals("A minimum of two input entries is required", messageOf(editor::commit, false));
		assertTrue(replaced.isEmpty());

		type(inputs, 3, 0, "Real");
		assertNull(messageOf(editor::commit, true));
		AdcInst_DSTAT edited = (AdcInst_DSTAT) replaced.get(0)[1];
		// A second input in row 3 is enough; rows 1 and 2 between them stay in the input table as
		// nulls.
		assertEquals(java.util.Arrays.asList("A", null, null, "Real"), names(edited.getInputTable().get(0)));
		assertSame(tags.getTag("B"), edited.getOutput().getTag());
	}

	@Test
	void cpyRowsAreCheckedInOrderWithTheSourceCarriedDown() {
		AdcInst_CPY_Editor editor = (AdcInst_CPY_Editor) open(new AdcInst_CPY());
		OperandTable table = find(editor.getContentPane(), OperandTable.class, t -> true);

		// Each commit reports the first failure it finds, so the table is filled step by step to
		// reach each later check.
		assertEquals("You must have a least one complete row", messageOf(editor::commit, false));

		type(table, 0, 0, "A");
		// Messages number rows from 1, so table row 0 is Row 1.
		assertEquals("Invalid Row 1: Requires a valid data destination", messageOf(editor::commit, false));

		type(table, 0, 1, "B");
		type(table, 1, 1, "Text");
		// Row 2 takes A from the row above as its source, and A's type does not match Text.
		assertEquals("Invalid Row 2: Datatypes do not match", messageOf(editor::commit, false));

		// an empty row ends the run of A, so a destination after it has no source
		type(table, 1, 1, "");
		type(table, 2, 1, "Real");
		// Row 3 is table row 2; with row 2 now empty, no source carries down to it.
		assertEquals("Invalid Row 3: Requires a valid data source", messageOf(editor::commit, false));
		assertTrue(replaced.isEmpty());
	}

	@Test
	void operandsMustBeKnownTagsOfTheRightKind() {
		AdcInst_CPY_Editor cpy = (AdcInst_CPY_Editor) open(new AdcInst_CPY());
		OperandTable table = find(cpy.getContentPane(), OperandTable.class, t -> true);
		type(table, 0, 0, "A");
		type(table, 0, 1, "Nowhere");
		// A name missing from the tag dictionary is reported with the column and row it was typed
		// in.
		assertEquals("Undefined tag 'Nowhere' in Destination row 1", messageOf(cpy::commit, false));
		// a constant is read, never written
		type(table, 0, 1, "5");
		assertEquals("Destination row 1 must be a tag that can be written, not '5'", messageOf(cpy::commit, false));
		// an input point may only be read
		type(table, 0, 1, "Input");
		assertEquals("Destination row 1 must be a tag that can be written, not 'Input'", messageOf(cpy::commit, false));

		InstructionEditor dstat = open(new AdcInst_DSTAT());
		OperandTable inputs = find(dstat.getContentPane(), OperandTable.class, t -> true);
		type(inputs, 0, 0, "A");
		type(inputs, 1, 0, "7");
		// With two inputs given, the empty Output field is what gets reported.
		assertEquals("Output requires a tag or value", messageOf(dstat::commit, false));
		field(dstat, "Output").setText("Text");
		// Text is a known tag, but its type does not fit the Output operand.
		assertEquals("The data type of 'Text' does not fit Output", messageOf(dstat::commit, false));
		assertTrue(replaced.isEmpty());
	}

	@Test
	void aThresholdCountsOnlyWhileItsBoxIsChecked() {
		InstructionEditor editor = open(new AdcInst_DSTAT());
		OperandTable inputs = find(editor.getContentPane(), OperandTable.class, t -> true);
		type(inputs, 0, 0, "A");
		type(inputs, 1, 0, "B");
		field(editor, "Output").setText("Real");
		OperandField less = field(editor, "Ignore Less Than Values");
		DependentCheckBox lessCheck = find(editor.getContentPane(), DependentCheckBox.class, b -> "IgnoreLess".equals(b.getName()));
		// The threshold field starts disabled while its box is unchecked.
		assertFalse(less.isEnabled());

		lessCheck.doClick();
		assertTrue(less.isEnabled());
		// Once the box is checked, an empty threshold field fails the commit.
		assertEquals("Ignore Less Than Values requires a tag or value", messageOf(editor::commit, false));

		less.setText("Undefined");
		// Clearing the box again means the undefined name in the field is no longer checked, so
		// the commit passes.
		lessCheck.doClick();
		assertNull(messageOf(editor::commit, true));
		AdcInst_DSTAT edited = (AdcInst_DSTAT) replaced.get(0)[1];
		assertFalse(edited.getUseLessThanOpt());
		// The unchecked threshold adds no operand: only the two inputs and the output are listed.
		assertEquals(List.of("A", "B", "Real"), names(edited.getDataOperands()));
	}

	@Test
	void anEditorShowsTheInstructionAsItIsAndCancelLeavesIt() {
		AdcInst_CPY cpy = new AdcInst_CPY();
		// The Copy Binary radio button is asserted selected below for this copy type.
		cpy.setCopyType(1);
		cpy.setComment("keep");
		// Filled so the editor opens with A in the first cell; the commit below yields A as the
		// only source item.
		cpy.setCopyTable(List.of(List.of(new AdcDataOperand(tags.getTag("A"))), List.of(new AdcDataOperand(tags.getTag("B")))));
		AdcInst_CPY_Editor editor = (AdcInst_CPY_Editor) open(cpy);
		OperandTable table = find(editor.getContentPane(), OperandTable.class, t -> true);
		assertEquals("A", ((AdcDataOperand) table.getValueAt(0, 0)).getTagNameData());
		assertTrue(find(editor.getContentPane(), javax.swing.JRadioButton.class, b -> "Copy Binary".equals(b.getText())).isSelected());

		// moving the row down keeps it whole
		table.setRowSelectionInterval(0, 0);
		// Demote moves the selected row down one place, and the selection follows it to row 1.
		find(editor.getContentPane(), javax.swing.JButton.class, b -> "Demote".equals(b.getActionCommand())).doClick();
		assertEquals(1, table.getSelectedRow());

		// Cancel closes the editor without calling replaceInstruction and leaves it uncommitted.
		find(editor.getContentPane(), javax.swing.JButton.class, b -> "Cancel".equals(b.getText())).doClick();
		assertTrue(replaced.isEmpty());
		assertFalse(editor.isCommitted());

		// A new editor on the same instruction shows its unchanged state, so a commit with no
		// edits carries the copy type, comment and source over.
		AdcInst_CPY_Editor again = (AdcInst_CPY_Editor) open(cpy);
		assertNull(messageOf(again::commit, true));
		AdcInst_CPY edited = (AdcInst_CPY) replaced.get(0)[1];
		assertEquals(1, edited.getCopyType());
		assertEquals("keep", edited.getComment());
		assertEquals(List.of("A"), names(edited.getSourceItems()));
	}

	@Test
	void anInstructionWithoutAnEditorOfItsOwnOpensNone() {
		// ASTAT has no editor of its own: editorFor returns null and edit returns false.
		assertNull(InstructionEditor.editorFor(grid, new com.renlalio.common.model.instruction.AdcInst_ASTAT()));
		assertFalse(InstructionEditor.edit(grid, new com.renlalio.common.model.instruction.AdcInst_ASTAT()));
	}
}
