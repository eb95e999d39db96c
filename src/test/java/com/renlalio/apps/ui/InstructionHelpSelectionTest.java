/*
 * Checks that activating a ladder editor hands the instruction under the grid selection to
 * HelpInstructionAction as its context object. A task with one rung, a connector element followed
 * by a contact on tag Start, is opened in a LadderEditorPanel. Selecting the contact's cell sets
 * that contact as the context, and selecting the connector's cell clears the context to null.
 */
package com.renlalio.apps.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.renlalio.apps.grid.GridSelection;
import com.renlalio.apps.pac.action.HelpInstructionAction;
import com.renlalio.apps.pac.editor.ladder.LadderEditorPanel;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.tag.AdcTag;

class InstructionHelpSelectionTest {

    @Test
    void instructionHelpTakesTheInstructionOfTheLadderSelection() throws Exception {
        AdcInst_DL contact = new AdcInst_DL(new AdcDataOperand(new AdcTag("Start", 11)));
        AdcTask task = new AdcTask("Main", "Main", "");
        // The rung's elements are a connector and then the contact; the grid shows both after the
        // rail.
        task.setProgram(new DefaultProgramFactory(List.of(new AdcRllRung(List.of(
                new AdcRllElement(AdcRllElement.CONTROL, AdcRllElement.CONNECTOR, null), new AdcRllElement(contact)), false))));
        // The editor is built and driven on the Swing event thread. invokeAndWait rethrows a
        // failed assertion wrapped in an InvocationTargetException, which the throws clause lets
        // fail the test.
        SwingUtilities.invokeAndWait(() -> {
            LadderEditorPanel editor = new LadderEditorPanel(task, true);
            GridSelection selection = editor.getLadderPanel().getGrid().getSelection();
            // grid column 0 is the rail: the contact is in column 2
            selection.selectCell(0, 2);
            // The context is taken on activation, so activate follows each change of selection.
            editor.activate();
            assertSame(contact, HelpInstructionAction.getInstance().contextObject);
            // Column 1 holds the connector, which has no instruction, so the context becomes null.
            selection.selectCell(0, 1);
            editor.activate();
            assertNull(HelpInstructionAction.getInstance().contextObject);
            editor.destruct();
        });
    }
}
