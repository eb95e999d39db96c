/*
 * Runs New Project through its Choose CPU dialog on the Swing event thread, with a dialog handler
 * that records each CPU item offered and each chassis listed, optionally clicks one CPU and then
 * presses Continue. After each run the helper checks that the new project's CPU sits in admin slot
 * (1, 0) of the local base group. The "defaultCpu" preference is saved and removed before each
 * test and put back afterwards, so every test starts with no stored default.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.action.NewProjectAction;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.system.AdcSystem;

/**
 * New Project through its Choose CPU dialog: the CPU menu of each family, the chassis of the chosen
 * family, and the project made with the CPU.
 */
class NewProjectCpuTest {

    /**
     * The preferences node shared with the application defaults, holding the "defaultCpu" key that
     * New Project reads and updates.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(AppDefaults.class);

    private final List<String> offered = new ArrayList<>();
    private final List<String> chassis = new ArrayList<>();
    private String saved;

    @BeforeEach
    void freshProfile() {
        // The stored value is kept so restore can put it back or remove the key again.
        saved = PREFS.get("defaultCpu", null);
        PREFS.remove("defaultCpu");
        AdcSystem.setProject(null);
    }

    @AfterEach
    void restore() {
        if (saved != null) PREFS.put("defaultCpu", saved);
        else PREFS.remove("defaultCpu");
        AdcSystem.setProject(null);
    }

    /** Runs New Project and picks the CPU item with that name (null: keeps the default), then Continue. */
    private AdcPlc newProject(String cpu) throws Exception {
        offered.clear();
        chassis.clear();
        // The handler answers only the Choose CPU dialog and returns false for any other dialog.
        try (DialogAnswers answers = new DialogAnswers(d -> {
            if (!"Choose CPU".equals(d.getTitle())) return false;
            // The first menu of the menu bar holds one submenu per family, and its items are the
            // CPUs.
            JMenu select = DialogAnswers.find(d.getContentPane(), JMenuBar.class).getMenu(0);
            for (Component family : select.getMenuComponents())
                for (Component item : ((JMenu) family).getMenuComponents()) {
                    offered.add(((JMenuItem) item).getText());
                    // Clicking happens while the names are collected, so offered always holds the
                    // full list of items.
                    if (((JMenuItem) item).getText().equals(cpu)) ((JMenuItem) item).doClick();
                }
            JComboBox<?> combo = DialogAnswers.find(d.getContentPane(), JComboBox.class);
            // The chassis combo is read only when it is visible, so a CPU without a chassis list
            // leaves chassis empty.
            for (int i = 0; combo.isVisible() && i < combo.getItemCount(); i++) chassis.add(combo.getItemAt(i).toString());
            SwingDriver.button(d, "Continue").doClick();
            return true;
        })) {
            // invokeAndWait runs New Project on the event thread and returns only after it has
            // finished.
            SwingUtilities.invokeAndWait(() -> NewProjectAction.getInstance()
                .runNewProject(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, "new")));
        }
        AdcPlc plc = PacUtils.getCurrentProject().getPlcConfig();
        assertSame(plc.getCpuModule(), plc.getLocalBaseGroup().getAdminModule(1, 0));
        return plc;
    }

    @Test
    void theDefaultCpuMakesAProjectInTheLastChassisOfItsFamily() throws Exception {
        AdcPlc plc = newProject(null);
        // With no stored default, P2-622 is the preselected CPU, and its project gets the last
        // listed chassis, P2-09B, with 10 slots.
        assertEquals(List.of("P1-540", "P1-550", "P2-550", "P2-622", "P3-550", "P3-550E", "P3-530"), offered);
        assertEquals("P2-622", plc.getCpuModule().getPartNumber());
        assertEquals(List.of("P2-04B", "P2-07B", "P2-09B"), chassis);
        assertEquals(10, plc.getLocalBaseGroup().getBaseChassis(1).getSlots().size());
    }

    @Test
    void everyOfferedCpuMakesAProjectAndBecomesTheDefault() throws Exception {
        // Each pick becomes the stored default, so each run in the loop starts from the CPU chosen
        // in the run before.
        for (String cpu : List.of("P1-550", "P3-530", "P2-550", "P1-540", "P3-550E")) {
            AdcPlc plc = newProject(cpu);
            assertEquals(cpu, plc.getCpuModule().getPartNumber());
            assertEquals(cpu, AppDefaults.getDefaultCpu());
            // P1 CPUs build their own base; the others list the chassis of their own family
            assertEquals(cpu.startsWith("P1") ? 0 : 3, chassis.size());
            // Every listed chassis starts with the same first three characters as the CPU, such as
            // "P2-", and the check always holds when the list is empty.
            assertTrue(chassis.stream().allMatch(c -> c.startsWith(cpu.substring(0, 3))));
        }
    }
}
