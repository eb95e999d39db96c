/*
 * Opens the UDI definition dialog through UiHub and drives it with whenShown handlers that act on
 * the dialog once it appears. The tests then check the definition, the UDI data manager and the
 * undo history. Each handler is registered before the UiHub call that shows its dialog. Nested
 * handlers answer the boxes raised from inside the dialog, such as name errors and the
 * security-key prompt. The project, UDI definitions, held keys and undo history are global state
 * reset before each test, so creations and undo steps from one test cannot leak into another.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.SwingDriver.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.ui.EditorDialog;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;
import com.renlalio.common.model.udi.UDISecurityContext;
import com.renlalio.common.model.udi.UDISecurityKey;

/**
 * The UDI definition dialog (UDIDefinitionEditPanel in its EditorDialog), as the project tree's
 * New UDI Definition and Edit UDI Definition open it through UiHub.
 */
class UdiDefinitionDialogTest {

    @BeforeEach
    void clean() {
        AdcSystem.setProject(com.renlalio.common.model.project.AdcProject.NewProject());
        UDIDataManager.getInstance().getUDIDefs().clear();
        UDISecurityContext.getInstance().getAllKeys().clear();
        UndoManager.clear();
    }

    private static TextInputField name(Window w) {
        // The name is the first TextInputField in component order and author() takes the third,
        // index 2, so inserting a text input ahead of them shifts both.
        return all(w, TextInputField.class).get(0);
    }

    private static TextInputField author(Window w) {
        return all(w, TextInputField.class).get(2);
    }

    private static UDIDefinition newUdi(String udiName) {
        // Registered before newUdiDefinition, so the handler is ready when the dialog appears; it
        // types the name and presses OK.
        whenShown(ofType(EditorDialog.class), w -> {
            name(w).setText(udiName);
            button(w, "OK").doClick();
        });
        UiHub.getInstance().newUdiDefinition(null);
        // Null here means the dialog did not create a definition under that name.
        return UDIDataManager.getInstance().getUDIDefinition(udiName);
    }

    @Test
    void aUdiIsCreatedAndRenamedThroughItsDialogAndTheRenameIsUndone() {
        UDIDefinition def = newUdi("Mixer");
        assertNotNull(def);
        // A new definition defaults to ladder type and to no security key.
        assertTrue(def.isLadderType());
        assertEquals(UDISecurityKey.NONE, def.getSecurityKey());

        whenShown(ofType(EditorDialog.class), w -> {
            name(w).setText("Blender");
            author(w).setText("Ann");
            button(w, "OK").doClick();
        });
        // showDefinitionDialog hands back the same object, so the definition is edited in place
        // rather than replaced.
        assertSame(def, UiHub.getInstance().showDefinitionDialog(null, def));
        assertEquals("Blender", def.getName());
        assertEquals("Ann", def.getAuthor());

        // The name and author change as one undo step: a single undo restores both, and redo
        // reapplies the step.
        UndoManager.undo();
        assertEquals("Mixer", def.getName());
        assertEquals("", def.getAuthor());
        UndoManager.redo();
        assertEquals("Blender", def.getName());
    }

    @Test
    void namesThatAreNoTypeNameOrAreTakenAreRefusedAndTheDialogStaysOpen() {
        newUdi("Mixer");
        List<String> messages = new ArrayList<>();
        // "2Mixer" starts with a digit, "MIXER" differs from the existing Mixer only in case and
        // so counts as taken, and the empty name is refused as well; each produces one message.
        for (String bad : new String[] { "2Mixer", "MIXER", "" }) {
            whenShown(ofType(EditorDialog.class), w -> {
                name(w).setText(bad);
                // The error-box handler records the text, closes the box, checks that the
                // definition dialog is still showing, then cancels the dialog to close it.
                whenShown(messageBox(), box -> {
                    messages.add(message(box));
                    box.dispose();
                    assertTrue(w.isShowing(), "the definition dialog stays open");
                    button(w, "Cancel").doClick();
                });
                button(w, "OK").doClick();
            });
            UiHub.getInstance().newUdiDefinition(null);
        }
        assertEquals(3, messages.size());
        assertTrue(messages.get(1).contains("already exists"), messages.get(1));
        // Only Mixer exists, so none of the refused names created a definition.
        assertEquals(1, UDIDataManager.getInstance().getUDIDefs().size());
    }

    @Test
    void theStructuredTextChoiceMakesATextUdiAndCreationIsUndoable() {
        whenShown(ofType(EditorDialog.class), w -> {
            name(w).setText("Filter");
            // The Structured Text choice makes the new definition a StructuredTextUDI instead of
            // the default ladder type.
            button(w, "Structured Text").doClick();
            button(w, "OK").doClick();
        });
        UiHub.getInstance().newUdiDefinition(null);
        assertInstanceOf(StructuredTextUDI.class, UDIDataManager.getInstance().getUDIDefinition("Filter"));
        // Creation is itself an undo step, so one undo removes the definition from the manager.
        UndoManager.undo();
        assertNull(UDIDataManager.getInstance().getUDIDefinition("Filter"));
    }

    @Test
    void aCommentOnlyEditIsOneUndoableStepThatKeepsTheName() {
        UDIDefinition def = newUdi("Mixer");
        whenShown(ofType(EditorDialog.class), w -> {
            all(w, TextAreaField.class).get(0).setText("stirs the tank");
            button(w, "OK").doClick();
        });
        UiHub.getInstance().showDefinitionDialog(null, def);
        assertEquals("stirs the tank", def.getComment());
        UndoManager.undo();
        assertEquals("", def.getComment());
        assertEquals("Mixer", def.getName());
        // the step before it was the creation
        UndoManager.undo();
        assertNull(UDIDataManager.getInstance().getUDIDefinition("Mixer"));
    }

    @Test
    void anExistingUdiTakesAKeyOnlyWhenItIsEnteredRight() {
        UDIDefinition def = newUdi("Mixer");
        UDISecurityKey key = new UDISecurityKey("Plant7");
        List<String> messages = new ArrayList<>();
        // the key is listed but not held: the wrong entry is refused
        whenShown(ofType(EditorDialog.class), w -> {
            // The first LadderScrollPane is the key list; the key is added and selected although
            // the security context does not hold it, which leads to a password prompt.
            LadderScrollPane keys = all(w, LadderScrollPane.class).get(0);
            keys.addItem(key);
            keys.setSelectedItem(key);
            // The prompt gets a wrong entry and OK; the next message box is the refusal, and after
            // it the definition dialog is cancelled.
            whenShown(messageBox(), prompt -> {
                all(prompt, javax.swing.JPasswordField.class).get(0).setText("Plant8");
                button(prompt, "OK").doClick();
                whenShown(messageBox(), failed -> {
                    messages.add(message(failed));
                    failed.dispose();
                    button(w, "Cancel").doClick();
                });
            });
            button(w, "OK").doClick();
        });
        UiHub.getInstance().showDefinitionDialog(null, def);
        assertEquals(List.of("The security key cannot be changed without authentication."), messages);
        assertEquals(UDISecurityKey.NONE, def.getSecurityKey());

        // entered right, the key is held from then on and the change is undoable
        whenShown(ofType(EditorDialog.class), w -> {
            LadderScrollPane keys = all(w, LadderScrollPane.class).get(0);
            keys.addItem(key);
            keys.setSelectedItem(key);
            whenShown(messageBox(), prompt -> {
                // The key's own name, Plant7, is the entry accepted here.
                all(prompt, javax.swing.JPasswordField.class).get(0).setText("Plant7");
                button(prompt, "OK").doClick();
            });
            button(w, "OK").doClick();
        });
        UiHub.getInstance().showDefinitionDialog(null, def);
        assertEquals(key, def.getSecurityKey());
        // Once entered correctly, the key stays authorized in the security context, yet undo still
        // returns the definition to no key.
        assertTrue(UDISecurityContext.isKeyAuthorized(key));
        UndoManager.undo();
        assertEquals(UDISecurityKey.NONE, def.getSecurityKey());
    }
}
