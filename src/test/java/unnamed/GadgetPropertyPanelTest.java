/*
 * Drives the HMI editor's property table through JTable.setValueAt on the event thread. Meanwhile
 * DialogAnswers closes any option pane with OK and the tag editor with Cancel, so the count of
 * answered dialogs shows whether a typed value was refused. The project holds only the tag Run
 * until Stop is added midway.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.desktop.htmleditor.HtmlEditor;
import com.renlalio.apps.pac.util.TagEditorDialog;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/**
 * A tag list typed into the HMI editor's property table is checked before it is kept: a bad name
 * is refused with a message, an undefined tag is offered to the tag editor, a defined one is kept.
 */
class GadgetPropertyPanelTest {

    @Test
    void tagListsAreCheckedAsTheyAreTyped() throws Exception {
        UndoManager.enable();
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getTagnameDictionary().addTag(new AdcTag("Run", 14));
        HtmlEditor editor = HtmlEditor.getInstance();
        Gadget button = editor.addGadget("Button");
        editor.getProperties().select(List.of(button));
        JTable table = DialogAnswers.find(editor.getProperties(), JTable.class);
        // Finds the row whose first column holds the VISIBLE_BY_TAG name; visibleRow copies it so
        // the lambdas can use it.
        int row = 0;
        while (!Tag.VISIBLE_BY_TAG.getName().equals(table.getValueAt(row, 0)))
            row++;
        int visibleRow = row;
        try (DialogAnswers answers = new DialogAnswers(d -> {
            if (!(d instanceof TagEditorDialog))
                return DialogAnswers.option(d, JOptionPane.OK_OPTION);
            // The tag editor counts as answered once it is closed with Cancel.
            SwingDriver.button(d, "Cancel").doClick();
            return true;
        })) {
            // invokeAndWait returns only after setValueAt, and the count is checked right after,
            // so the dialog must be shown and answered within that call.
            SwingUtilities.invokeAndWait(() -> table.setValueAt("9 bad-name", visibleRow, 1));
            assertNull(button.getProperty("visibleByTag"));
            assertEquals(1, answers.seen.size(), "the bad name is told");
            SwingUtilities.invokeAndWait(() -> table.setValueAt("Lamp", visibleRow, 1));
            // Lamp is not defined, so nothing is kept even though the tag editor was offered.
            assertNull(button.getProperty("visibleByTag"));
            assertEquals(2, answers.seen.size(), "the tag editor is offered for Lamp");
            SwingUtilities.invokeAndWait(() -> table.setValueAt("Run", visibleRow, 1));
            assertEquals("Run", button.getProperty("visibleByTag"));
            assertEquals("Run", table.getValueAt(visibleRow, 1));
            // a list typed back in the form it is shown is taken
            project.getTagnameDictionary().addTag(new AdcTag("Stop", 14));
            // The property is set directly, and the table's own display of it in the
            // TOUCHABLE_BY_TAG row is then typed unchanged into the visible row.
            button.setProperty("touchableByTag", "Run;Stop");
            Object shown = table.getValueAt(java.util.stream.IntStream.range(0, table.getRowCount())
                    .filter(r -> Tag.TOUCHABLE_BY_TAG.getName().equals(table.getValueAt(r, 0))).findFirst().getAsInt(), 1);
            SwingUtilities.invokeAndWait(() -> table.setValueAt(shown, visibleRow, 1));
            assertEquals(2, answers.seen.size(), "nothing is refused");
        }
        // The list is kept as one string joined by semicolons.
        assertEquals("Run;Stop", button.getProperty("visibleByTag"));
    }
}
