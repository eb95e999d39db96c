/*
 * Drives ProgramValidationPanel against a fresh project that has a P1-540 CPU module. Each test
 * builds a UDI whose program holds one instruction per rung and registers it with the shared
 * UDIDataManager. It then clicks the view's first toolbar button and checks the single message box
 * that appears. The box handler is registered before the click; it captures the box's text and
 * then disposes the box.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.SwingDriver.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.grid.GridContext;
import com.renlalio.apps.grid.GridSettings;
import com.renlalio.apps.ui.ToolbarButton;
import com.renlalio.common.datatransfer.TransferAdapter;
import com.renlalio.common.datatransfer.types.TransferType;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

/**
 * The read-only view of a UDI's program (ProgramValidationPanel, as the project tree's View opens
 * it): Validate compiles the program and reports success, or each error with the rung it is on.
 */
class ProgramValidationPanelTest {

    private AdcProject project;

    @BeforeEach
    void project() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        // The UDI list lives in a singleton that every test shares, so it is emptied here to keep
        // definitions from earlier tests out of this one.
        UDIDataManager.getInstance().getUDIDefs().clear();
    }

    private static UDIDefinition udi(String name, AdcInstruction... rungs) {
        UDIDefinition def = new UDIDefinition(name, true);
        List<AdcRllRung> list = def.getProgram().getRungs();
        // Inserting at index i keeps the rungs in argument order, ahead of any rung the new
        // definition's program already holds; each rung carries exactly one element.
        for (int i = 0; i < rungs.length; ++i)
            list.add(i, new AdcRllRung(List.of(new AdcRllElement(rungs[i])), false));
        UDIDataManager.getInstance().getUDIDefs().add(def);
        return def;
    }

    /** Clicks Validate in the UDI's view and returns the message it shows */
    private static String validate(UDIDefinition def) {
        GridContext grid = new GridContext(new GridSettings(), new TransferAdapter(TransferType.RUNGS),
                new TransferAdapter(TransferType.CELLS));
        ProgramValidationPanel panel = new ProgramValidationPanel(grid, def, true);
        List<String> messages = new ArrayList<>();
        // The handler must be in place before the click so it catches the box when it is shown;
        // disposing the box closes it.
        whenShown(messageBox(), box -> {
            messages.add(message(box));
            box.dispose();
        });
        // The first ToolbarButton in the view is taken to be Validate.
        all(panel.getView(), ToolbarButton.class).get(0).doClick();
        panel.destruct();
        // Exactly one box must appear, or the test fails before any text is returned.
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    void aSoundProgramIsValidated() {
        AdcTag valve = new AdcTag("Valve", 43);
        // The tag must be in the project's dictionary for the DL operand to name a known tag.
        assertTrue(project.getTagnameDictionary().addTag(valve));
        assertEquals("Program validated successfully", validate(udi("Pump", new AdcInst_DL(new AdcDataOperand(valve)))));
    }

    @Test
    void anErrorIsListedWithTheRungItIsOn() {
        AdcTag valve = new AdcTag("Valve", 43);
        assertTrue(project.getTagnameDictionary().addTag(valve));
        UDIDefinition def = udi("Pump", new AdcInst_DL(new AdcDataOperand(valve)), new AdcInst_DL(new AdcDataOperand((AdcTag) null)));

        String message = validate(def);
        // The second instruction has a null tag and sits at index 1, which is reported 1-based as
        // rung 2. It is column 1 because each rung holds one element, and the sound first rung
        // adds no line.
        assertEquals("Program contains the following errors.\nRung 2, column 1: A required tag is missing", message);
    }

}
