/*
 * Builds a UDI tree node's context menu over a throwaway JTree and reads whether its items are
 * enabled, before and after the security context holds the definition's key. The last part renders
 * a key through LadderScrollPane's list renderer and checks that the label shows the key's name.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.udi.UDIDefinition;
import com.renlalio.common.model.udi.UDISecurityContext;
import com.renlalio.common.model.udi.UDISecurityKey;

/**
 * A UDI's node in the project tree: a locked definition opens neither for editing nor for viewing
 * until its key is held, and the key list shows the keys by name.
 */
class UdiNodeTest {

    private static boolean enabled(UDIDefinition def, String item) {
        // Items are matched by exact text, and orElseThrow fails the test if the menu has no such
        // item; a fresh node and menu are built on each call, so each call sees the current set of
        // held keys.
        return SwingDriver.all(new UdiNode(def).createContextMenu(new JTree()), JMenuItem.class).stream()
                .filter(i -> item.equals(i.getText())).findFirst().orElseThrow().isEnabled();
    }

    @Test
    void aLockedUdiDoesNotOpenUntilItsKeyIsHeld() {
        AdcSystem.setProject(AdcProject.NewProject());
        // Keys held from earlier tests would unlock the definition, so the held set is emptied
        // first.
        UDISecurityContext.getInstance().getAllKeys().clear();
        UDIDefinition def = new UDIDefinition("Pump", true);
        UDISecurityKey key = new UDISecurityKey("Plant7");
        def.setSecurityKey(key);
        assertFalse(enabled(def, "Edit UDI Definition..."));
        assertFalse(enabled(def, "View"));
        UDISecurityContext.getInstance().getAllKeys().add(key);
        // Adding the key to the held set is enough to enable editing.
        assertTrue(enabled(def, "Edit UDI Definition..."));

        LadderScrollPane keys = new LadderScrollPane();
        keys.setKeys(List.of(UDISecurityKey.NONE, key));
        // Row 1 is the key listed after NONE; the renderer returns a JLabel whose text is the
        // key's name.
        JLabel shown = (JLabel) keys.getRenderer().getListCellRendererComponent(new JList<>(), key, 1, false, false);
        assertEquals("Plant7", shown.getText());
    }
}
