/*
 * Inserts instructions into a ladder editor's cells through its right-click menu, answering each
 * dialog as a user would. It then checks the inserted instructions, undo and redo, saving and
 * reopening, and compiling. Setup builds a project with a base, a module, five tags, a task of
 * four empty rungs and two UDI definitions, one of them a StructuredTextUDI, and opens a
 * LadderEditorPanel on the Swing thread. The insert helper walks a menu path by item text and
 * clicks the item it reaches. Meanwhile a DialogAnswers answerer fills the CPY editor, feeds
 * queued text to input prompts and records the text of other messages, so tests queue inputs in
 * the order the prompts will ask for them.
 */
package com.renlalio.apps.pac.editor.ladder;

import static org.junit.jupiter.api.Assertions.*;

import com.renlalio.apps.pac.editor.instruction.InstructionEditor;
import com.renlalio.apps.pac.undoedits.AddBaseEdit;
import com.renlalio.apps.pac.undoedits.AddModuleEdit;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.instruction.AdcInst_NO;
import com.renlalio.common.model.instruction.AdcInst_OUT;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;
import com.renlalio.common.model.system.transfer.TransferMode;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.CompileResult;
import unnamed.DialogAnswers;
import unnamed.OperandTable;
import unnamed.ParseResult;
import unnamed.ProjectFileManager;

/**
 * Ladder > Insert Instruction on the selected cell of a ladder editor, answered as a user would:
 * the bit tag of a contact or a coil, the CPY editor, a tag for each parameter of a UDI call.
 */
@org.junit.jupiter.api.Timeout(60)
class LadderInsertInstructionTest {

    /**
     * A fresh temporary directory for the saved project file.
     */
    @TempDir
    Path dir;

    private AdcProject project;
    private AdcTask task;
    private UDIDefinition mixer;
    private LadderEditorPanel editor;
    /**
     * Text answers for input prompts, taken one per prompt in the order queued; an empty queue
     * gives null.
     */
    private final Deque<String> inputs = new ArrayDeque<>();
    /**
     * Text of each message dialog shown, in the order shown.
     */
    private final List<String> messages = new ArrayList<>();

    @BeforeEach
    void ladderEditor() throws Exception {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        AdcBaseChassis base = new AdcBaseChassis(null, 0, 16);
        // The base is added first, since the module edit below places the module on that base.
        new AddBaseEdit(project.getPlcConfig().getLocalBaseGroup(), 1, base, false).apply();
        new AddModuleEdit(project.getPlcConfig(), project.getPlcConfig().getLocalBaseGroup(), base, 0, new AdcModule_P1_540(List.of(), 0), false).apply();
        // Each tag must be new to the dictionary; addTag returning false fails setup.
        for (AdcTag tag : List.of(new AdcTag("Start", 14), new AdcTag("Motor", 14), new AdcTag("Input", 11), new AdcTag("A", 43), new AdcTag("B", 43))) {
            assertTrue(project.getTagnameDictionary().addTag(tag));
        }
        mixer = new UDIDefinition("Mixer", true);
        ParamTag level = new ParamTag();
        level.setTagName("Level");
        level.setDataType(43);
        // Mixer has one parameter, Level, and inserting a Mixer call prompts for the tag to assign
        // to it.
        assertTrue(mixer.getActiveTagDictionary().addTag(level));
        // The UDI list is cleared first so only Mixer and Filter are present, whatever earlier
        // tests left there.
        UDIDataManager.getInstance().getUDIDefs().clear();
        UDIDataManager.getInstance().getUDIDefs().add(mixer);
        UDIDataManager.getInstance().getUDIDefs().add(new StructuredTextUDI("Filter"));
        task = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        // Four empty rungs: contact and coil go on rung 0, CPY on 1, Mixer on 2 and Filter on 3.
        task.getProgram().getRungs().clear();
        for (int i = 0; i < 4; i++) {
            task.getProgram().getRungs().add(new AdcRllRung());
        }
        // Sets the path saveProject writes to, inside the temporary directory.
        project.setPathName(dir.resolve("plant.adpro").toString());
        // Undo is enabled and emptied so the test's undo reverses the last insert made here.
        UndoManager.enable();
        UndoManager.clear();
        SwingUtilities.invokeAndWait(() -> editor = new LadderEditorPanel(task, true));
    }

    @AfterEach
    void closeEditor() throws Exception {
        SwingUtilities.invokeAndWait(() -> editor.destruct());
    }

    /** Right-click menu Ladder > Insert Instruction > path on the cell (grid column: rung cell + 1). */
    private void insert(int rung, int column, String... path) throws Exception {
        try (DialogAnswers answers = new DialogAnswers(d -> {
            // Any InstructionEditor is handled as the CPY editor: row 0 gets source A and
            // destination B, then accept closes it.
            if (d instanceof InstructionEditor cpy) {
                OperandTable table = DialogAnswers.find(d.getContentPane(), OperandTable.class);
                type(table, 0, 0, "A");
                type(table, 0, 1, "B");
                cpy.accept();
                return true;
            }
            // Other dialogs are answered only when they contain a JOptionPane; input prompts get
            // the next queued text, other messages are recorded, and OK is chosen either way.
            JOptionPane pane = DialogAnswers.find(d.getContentPane(), JOptionPane.class);
            if (pane == null) return false;
            if (pane.getWantsInput()) pane.setInputValue(inputs.poll());
            else messages.add(String.valueOf(pane.getMessage()));
            pane.setValue(JOptionPane.OK_OPTION);
            return true;
        })) {
            SwingUtilities.invokeAndWait(() -> {
                // The cell is selected and the editor made active before the popup action is
                // taken, so the click applies to that cell.
                editor.getLadderPanel().getGrid().getSelection().selectCell(rung, column + 1);
                LadderEditorManager.getInstance().activate(editor);
                Component item = LadderActions.getPopupAction();
                // Each name steps one level down: the item with matching text among the current
                // menu's components becomes the next level, and a name not found leaves item as it
                // was.
                for (String name : path) {
                    for (Component k : ((JMenu) item).getMenuComponents()) {
                        if (k instanceof JMenuItem i && name.equals(i.getText())) item = k;
                    }
                }
                ((JMenuItem) item).doClick();
            });
        }
    }

    private static void type(JTable table, int row, int col, String text) {
        table.editCellAt(row, col);
        ((JTextField) table.getEditorComponent()).setText(text);
    }

    /**
     * Instruction at a rung's cell, indexed by program cell rather than grid column.
     */
    private AdcInstruction at(AdcTask t, int rung, int cell) {
        return t.getProgram().getRung(rung).getInstruction(cell);
    }

    @Test
    void contactCoilCpyAndUdiCallGoInTheCellUndoablySavedAndCompiled() throws Exception {
        // Each queued answer serves the next prompt: Nope and Input are rejected with the messages
        // checked below, and the retries with Start and Motor fill the cells.
        inputs.add("Nope");
        insert(0, 1, "Insert Instruction", "Normally Open Contact...");
        inputs.add("Start");
        insert(0, 1, "Insert Instruction", "Normally Open Contact...");
        inputs.add("Input");
        insert(0, 3, "Insert Instruction", "Output Coil...");
        inputs.add("Motor");
        insert(0, 3, "Insert Instruction", "Output Coil...");
        insert(1, 1, "Insert Instruction", "CPY...");
        insert(3, 1, "Insert Instruction", "UDI", "Filter...");
        // No answer is queued for Filter; A answers the Mixer call's prompt for its Level
        // parameter.
        inputs.add("A");
        insert(2, 1, "Insert Instruction", "UDI", "Mixer...");
        // Only the two rejected answers produced messages.
        assertEquals(List.of("Undefined tag 'Nope'", "'Input' is not a bit the program can write"), messages);

        assertEquals("Start", ((AdcInst_NO) at(task, 0, 1)).getDataOperands().get(0).getTagNameData());
        assertEquals("Motor", ((AdcInst_OUT) at(task, 0, 3)).getDataOperands().get(0).getTagNameData());
        assertEquals("B", ((AdcInst_CPY) at(task, 1, 1)).getDestItems().get(0).getTagNameData());
        // Undo takes back the last insert, the Mixer call on rung 2, and redo restores it with the
        // same definition.
        UndoManager.undo();
        assertNull(at(task, 2, 1));
        UndoManager.redo();
        assertSame(mixer, ((AdcInst_UDI) at(task, 2, 1)).getUDIDefinition());

        ProjectFileManager files = new ProjectFileManager();
        // The save must return 0 before the file is reopened from the same path.
        assertEquals(0, files.saveProject(project));
        AdcProject opened = files.openProjectFromPath(project.getPathName(), false, true);
        AdcTask reopened = opened.findTask(task.getName());
        // After reopening, tags are compared by name, while the call's definition is checked to be
        // the very Mixer object registered in setup.
        assertEquals("[NO, OUT]", List.of(at(reopened, 0, 1).getInstructionName(), at(reopened, 0, 3).getInstructionName()).toString());
        assertEquals("A", ((AdcInst_CPY) at(reopened, 1, 1)).getSourceItems().get(0).getTagNameData());
        AdcInst_UDI call = (AdcInst_UDI) at(reopened, 2, 1);
        assertSame(mixer, call.getUDIDefinition());
        // The call's first assignment pairs Mixer's Level parameter with tag A, the answer queued
        // for it.
        assertSame(mixer.getActiveTagDictionary().getTag("Level"), call.getTagAssignments().get(0).getParamTag());
        assertEquals("A", call.getTagAssignments().get(0).getAssignedTag().getTagNameData());
        // a text UDI's call too, beside a text UDI's definition
        assertEquals("Filter", ((AdcInst_UDI) at(reopened, 3, 1)).getUDIName());

        // The reopened project is made current before it is compiled.
        AdcSystem.setProject(opened);
        ParseResult compiler = new ParseResult(opened, TransferMode.DEBUG, null);
        CompileResult result = compiler.compileTasks(opened.getTasks());
        assertEquals(List.of(), result.getErrors());
        // The compiled integer values include Motor's resolved address, so the coil's tag reached
        // the compiled output.
        assertTrue(result.getIntValues().contains((int) compiler.resolveAddress(opened.getTagnameDictionary().getTag("Motor"))));
    }
}
