/*
 * Edits the WidgetPropertyModel of GadgetPropertyPanel with two gadgets selected. It checks that
 * each value reaches both gadgets as one undoable edit and that differing values show as null. row
 * finds a property's row by name and fails the test if there is none.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.desktop.htmleditor.HtmlEditor;
import com.renlalio.apps.undo.UndoManager;

class GadgetPropertyTest {

    private static int row(WidgetPropertyModel model, Tag tag) {
        for (int row = 0; row < model.getRowCount(); row++) {
            if (model.getPropertyAt(row).getName().equals(tag.getName())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + tag);
    }

    @Test
    void propertyEditedOnTheSelectedGadgetsAndUndone() {
        UndoManager.enable();
        HtmlEditor editor = HtmlEditor.getInstance();
        Gadget button = editor.addGadget("Button");
        Gadget text = editor.addGadget("Text");
        GadgetPropertyPanel panel = editor.getProperties();
        panel.select(List.of(button, text));
        WidgetPropertyModel model = panel.getModel();
        int row = row(model, Tag.VISIBLE_BY_TAG);

        // Spaces after the semicolon are dropped: both gadgets store "Run;Ready", and the model
        // shows the list as a String array.
        model.setValueAt("Run; Ready", row, 1);
        assertEquals("Run;Ready", button.getProperty("visibleByTag"));
        assertEquals("Run;Ready", text.getProperty("visibleByTag"));
        assertArrayEquals(new String[] { "Run", "Ready" }, (String[]) model.getValueAt(row, 1));

        // the same value again is no edit
        model.setValueAt("Run;Ready", row, 1);
        // One undo clears both gadgets, so the edit on two gadgets is one step and the repeated
        // value added none.
        UndoManager.undo();
        assertNull(button.getProperty("visibleByTag"));
        assertNull(text.getProperty("visibleByTag"));
        UndoManager.redo();
        assertEquals("Run;Ready", button.getProperty("visibleByTag"));
    }

    @Test
    void differingValuesShowNoneAndFileChoiceIsOneEdit() {
        UndoManager.enable();
        HtmlEditor editor = HtmlEditor.getInstance();
        Gadget a = editor.addGadget("Image");
        Gadget b = editor.addGadget("Image");
        a.setProperty("scripts", "a.js");
        b.setProperty("scripts", "b.js");
        GadgetPropertyPanel panel = editor.getProperties();
        panel.select(List.of(a, b));
        // The two gadgets hold different scripts, so the row shows null.
        assertNull(panel.getModel().getValueAt(row(panel.getModel(), Tag.SCRIPTS), 1));

        // b is set back to a.js so both agree again before the choice.
        b.setProperty("scripts", "a.js");
        panel.scriptChosen("common.js");
        assertEquals("common.js", a.getProperty("scripts"));
        assertEquals("common.js", b.getProperty("scripts"));
        // A single undo returns both to a.js, so the choice on two gadgets was one edit.
        UndoManager.undo();
        assertEquals("a.js", a.getProperty("scripts"));
        assertEquals("a.js", b.getProperty("scripts"));
    }
}
