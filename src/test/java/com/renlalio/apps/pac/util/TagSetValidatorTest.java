/*
 * Checks TagSetValidator over ValueProperty fields: names, types, constants, required entries,
 * array indices, bit addressing and structure tags, plus the TagEditorDialog it opens for names
 * not yet defined. A DialogAnswers handler created before each test records the text of each
 * message dialog in messages and answers Yes. Each TagEditorDialog is recorded in editors and
 * handed to onEditor, which clicks Cancel unless a test replaces it with steps that fill the
 * editor in. Tests then check verify's result, the recorded messages by position, and what the
 * dictionary and the undo history hold afterwards.
 */
package com.renlalio.apps.pac.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.DialogAnswers.button;
import static unnamed.DialogAnswers.find;
import static unnamed.DialogAnswers.message;
import static unnamed.DialogAnswers.option;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcBitOfWordTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.udi.StructuredTextUDI;

import unnamed.DataType;
import unnamed.DataTypeSpec;
import unnamed.DialogAnswers;
import unnamed.TagDictionary;
import unnamed.TagNameDictionary;
import unnamed.TagTypes;
import unnamed.ValueProperty;

/**
 * The checks a form's operands go through before they are accepted (TagSetValidator), with the tag
 * editor (TagEditorDialog over TagTableModel) that it offers for names not defined yet. Message
 * dialogs are answered and recorded; the tag editor is handled by each test.
 */
@org.junit.jupiter.api.Timeout(30)
class TagSetValidatorTest {

    private TagNameDictionary dictionary;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<TagEditorDialog> editors = new CopyOnWriteArrayList<>();
    /**
     * By default the tag editor is cancelled, so a set that needs it is refused.
     */
    private Consumer<TagEditorDialog> onEditor = d -> button(d, "Cancel").doClick();
    private DialogAnswers answers;

    @BeforeEach
    void openProject() {
        UndoManager.clear();
        AdcSystem.setProject(AdcProject.NewProject());
        dictionary = AdcSystem.getCurrentProject().getTagnameDictionary();
        // The message check comes first, so a dialog with a message never reaches onEditor; any
        // other dialog gets false and is left alone.
        answers = new DialogAnswers(d -> {
            String message = message(d);
            if (message != null) {
                messages.add(message);
                return option(d, JOptionPane.YES_OPTION);
            }
            if (d instanceof TagEditorDialog editor) {
                editors.add(editor);
                onEditor.accept(editor);
                return true;
            }
            return false;
        });
    }

    @AfterEach
    void stop() {
        // The handler is closed after each test so it does not answer the dialogs of later tests.
        answers.close();
    }

    /** A gadget's tag field holding the operand the text names, as WidgetPropertyModel makes it. */
    private ValueProperty field(String text, DataTypeSpec spec) {
        ValueProperty p = new ValueProperty(null, "Input", dictionary, spec);
        // The property starts empty and then takes the operand that TagTypes.convert makes from
        // the text, as a typed entry would.
        p.updateValue(TagTypes.convert(text, dictionary, spec, false));
        return p;
    }

    /** A field holding an operand for a tag that is used but not defined yet. */
    private ValueProperty undefined(String name, DataTypeSpec spec) {
        // createTag with false makes a tag object for the name without adding it to the
        // dictionary; a cancelled editor leaves getTag returning null.
        return new ValueProperty(new AdcDataOperand(TagTypes.createTag(name, dictionary, spec, false)), "Input",
                dictionary, spec);
    }

    private boolean verify(ValueProperty... fields) {
        // The final true lets undefined names be offered in the tag editor; namesAndTypes builds a
        // validator without it and gets them listed in a message instead.
        return new TagSetValidator(null, List.of(fields), null, true).verify();
    }

    private AdcTag define(String name, int type, int... dims) {
        // No dimensions gives a plain tag and any dimensions give an array tag; the assert fails
        // if the dictionary refuses the name.
        AdcTag tag = dims.length == 0 ? new AdcTag(name, type) : new AdcTag(name, type, "", false, dims);
        assertTrue(dictionary.addTag(tag));
        return tag;
    }

    @Test
    void anUndefinedTagIsCreatedThroughTheTagTableAndUndoneAsOneStep() {
        onEditor = d -> {
            // the initial value typed into the table, as a user does
            JTable table = find(d.getContentPane(), JTable.class);
            button(d, "Edit").doClick();
            // Row 0 is the tag being created; convertColumnIndexToView finds where the table shows
            // the model's INITVAL column, since view and model order can differ.
            assertTrue(table.editCellAt(0, table.convertColumnIndexToView(TagTableModel.Column.INITVAL.ordinal())));
            ((JTextField) table.getEditorComponent()).setText("25");
            button(d, "OK").doClick();
        };

        // The editor was confirmed with OK, so verify accepts the set.
        assertTrue(verify(undefined("Level", new DataTypeSpec(DataType.NUMBER_IN))));

        assertEquals(1, editors.size());
        AdcTag level = (AdcTag) dictionary.getTag("Level");
        assertNotNull(level);
        assertEquals(43, level.getDataType());
        assertEquals("25", level.getInitValue().toString());
        assertTrue(AdcSystem.getCurrentProject().getTags().contains(level));
        // A single undo removes the tag again, so creating it through the editor is recorded as
        // one step.
        UndoManager.undo();
        assertNull(dictionary.getTag("Level"));
    }

    @Test
    void aTypeChangedWhileTheInitialValueIsHiddenResetsIt() {
        // a UDI's local tag: its initial value is hidden while the tag is required
        TagDictionary local = new StructuredTextUDI("Pump").getActiveTagDictionary();
        onEditor = d -> {
            TableModel model = find(d.getContentPane(), JTable.class).getModel();
            int scope = TagTableModel.Column.SCOPE.ordinal();
            // 25 typed, the tag made a required input, its type changed to float, then made local again
            model.setValueAt(TagTypes.createInitValue(43, 1, 1, "25", -1), 0, TagTableModel.Column.INITVAL.ordinal());
            model.setValueAt(ParamTag.Scope.INPUT, 0, scope);
            model.setValueAt(63, 0, TagTableModel.Column.DATATYPE.ordinal());
            model.setValueAt(ParamTag.Scope.LOCAL, 0, scope);
            button(d, "OK").doClick();
        };
        DataTypeSpec number = new DataTypeSpec(DataType.NUMBER_IN);
        assertTrue(verify(new ValueProperty(new AdcDataOperand(TagTypes.createTag("Level", local, number, false)), "Input",
                local, number)));
        // a local tag keeps the shown value as its default input, here the float default
        assertEquals(TagTypes.createDefaultValue(63).toString(), local.getTag("Level").getInitValue().getWiringLabel());
    }

    @Test
    void aCancelledTagEditorRefusesTheSetAndCreatesNothing() {
        // The default onEditor cancels, so verify refuses and Level is never added.
        assertFalse(verify(undefined("Level", new DataTypeSpec(DataType.NUMBER_IN))));
        assertEquals(1, editors.size());
        assertNull(dictionary.getTag("Level"));
    }

    @Test
    void aSetWithABadNameIsRefusedWithoutOfferingTheEditor() {
        // 1Level fails the name check, which stops the set before any editor opens, so Good is
        // neither offered nor created.
        assertFalse(verify(undefined("1Level", new DataTypeSpec(DataType.NUMBER_IN)),
                undefined("Good", new DataTypeSpec(DataType.NUMBER_IN))));

        // Only the name message was shown, and the field's label Input appears in it.
        assertEquals(List.of("Tag name '1Level' is invalid for Input"), messages);
        assertTrue(editors.isEmpty());
        assertNull(dictionary.getTag("Good"));
    }

    @Test
    void namesAndTypes() {
        define("Ratio", 63);
        // an existing tag of a type the field does not take
        assertFalse(verify(field("Ratio", new DataTypeSpec(DataType.INTEGER_IN))));
        assertEquals("Tag data type of Ratio is incorrect for Input", messages.get(0));
        // without undefined names allowed, they are listed instead of offered
        assertFalse(new TagSetValidator(null, List.of(undefined("A", new DataTypeSpec(DataType.NUMBER_IN)),
                undefined("B", new DataTypeSpec(DataType.NUMBER_IN))), null).validateEntries(false, true));
        // Both undefined names are joined in a single message, comma separated, in field order.
        assertEquals("Undefined tag(s): A, B", messages.get(1));
        assertTrue(editors.isEmpty());
    }

    @Test
    void constantsAndRequiredEntries() {
        DataTypeSpec noLiterals = new DataTypeSpec(DataType.NUMBER_IN);
        ValueProperty constant = field("5", new DataTypeSpec(DataType.NUMBER_IN));
        noLiterals.setAllowLiterals(false);
        // The literal 5 comes from a field that takes constants and is reused under a spec with
        // literals turned off; the two specs are separate objects.
        assertFalse(verify(new ValueProperty(constant.getValue(), "Preset", dictionary, noLiterals)));
        assertEquals("Constant is not allowed for Preset", messages.get(0));
        // a real too small for a float, which would read as 0
        assertFalse(verify(field("1e-50", new DataTypeSpec(DataType.NUMBER_IN))));
        assertTrue(messages.get(1).startsWith("Constant value of ") && messages.get(1).contains(" is out of range for Input"), messages.get(1));
        // 2.5 is in range and passes.
        assertTrue(verify(field("2.5", new DataTypeSpec(DataType.NUMBER_IN))));
        // a field left empty is named in the required-entry check
        ValueProperty empty = new ValueProperty(null, "Source", dictionary, new DataTypeSpec(DataType.NUMBER_IN));
        // Here the empty field is passed as the third argument, the required entries, rather than
        // the second.
        assertFalse(new TagSetValidator(null, null, List.of(empty)).verify());
        assertTrue(messages.get(2).contains("requires an entry") && messages.get(2).contains("Source"), messages.get(2));
    }

    @Test
    void arrayIndicesAreCheckedAgainstTheDefinition() {
        // Table has one dimension of size 4: index 4 is accepted, 5 is out of bound and 0 is
        // invalid, so valid indices run from 1 to 4.
        AdcTag table = define("Table", 1043, 4);
        DataTypeSpec number = new DataTypeSpec(DataType.NUMBER_IN);
        ValueProperty inside = new ValueProperty(new AdcDataOperand(new AdcArrayTag(table, 4)), "Input", dictionary, number);
        assertTrue(verify(inside));
        ValueProperty beyond = new ValueProperty(new AdcDataOperand(new AdcArrayTag(table, 5)), "Input", dictionary, number);
        assertFalse(verify(beyond));
        assertEquals("Index out of bound for Input", messages.get(0));
        ValueProperty zero = new ValueProperty(new AdcDataOperand(new AdcArrayTag(table, 0)), "Input", dictionary, number);
        assertFalse(verify(zero));
        assertEquals("Invalid array index 0 in Input", messages.get(1));
        // a plain tag can't be indexed
        AdcTag plain = define("Plain", 43);
        // Indexing a tag that has no dimensions gets its own message.
        assertFalse(verify(new ValueProperty(new AdcDataOperand(new AdcArrayTag(plain, 1)), "Input", dictionary, number)));
        assertEquals("Invalid array type for 'Plain'", messages.get(2));
    }

    @Test
    void bitsOfAWordNeedAnIntegerWordAndABitItHas() {
        AdcTag word = define("Flags", 33);
        DataTypeSpec bit = new DataTypeSpec(DataType.BOOLEAN_IN);
        // On Flags, bit 16 is accepted and bit 17 is refused.
        assertTrue(verify(new ValueProperty(new AdcDataOperand(new AdcBitOfWordTag(word, 16)), "Input", dictionary, bit)));
        assertFalse(verify(new ValueProperty(new AdcDataOperand(new AdcBitOfWordTag(word, 17)), "Input", dictionary, bit)));
        assertTrue(messages.get(0).startsWith("Bit index of Flags"), messages.get(0));
        // a field that takes no bits refuses bit addressing
        assertFalse(verify(new ValueProperty(new AdcDataOperand(new AdcBitOfWordTag(word, 1)), "Input", dictionary,
                new DataTypeSpec(List.of(43)))));
        assertTrue(messages.get(1).startsWith("Bit addressing in Flags"), messages.get(1));
    }

    @Test
    void theStructureTagMustBeAStructureOtherThanTheFieldsTags() {
        define("Pump", 43);
        define("Speed", 43);
        ValueProperty speed = field("Speed", new DataTypeSpec(DataType.NUMBER_IN));
        // The second argument names the structure tag with a count in parentheses; the message
        // names Pump, which already exists as a plain tag, so the set is refused.
        assertFalse(new TagSetValidator(null, "Pump(2)", "", List.of(speed), null).verify());
        assertEquals("The chosen Structure tag (Pump) already exists but it is not a structure.", messages.get(0));
        // a name no tag has yet may become the structure
        assertTrue(new TagSetValidator(null, "Tank(2)", "", List.of(speed), null).verify());
    }
}
