/*
 * Checks the action that sends the tags of the selected ladder rungs to the data view. A task with
 * three rungs is opened in a ladder editor on the event thread and its first two rungs are
 * selected. The action's enablement follows the editor: off before activation, on once it is
 * active, off again after it is destroyed. The data view's list for the selection is compared with
 * the tags the operands name.
 */
package com.renlalio.apps.pac.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlalio.apps.pac.desktop.dataview2panel.DataViewPanel;
import com.renlalio.apps.pac.editor.ladder.LadderEditorPanel;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcTag;

import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MonitorInDataViewTest {

    /**
     * Builds a rung of two connector and instruction pairs, each DL instruction reading one tag;
     * only tags[0] and tags[1] are read, so fewer than two tags throws.
     */
    private static AdcRllRung rung(AdcTag... tags) {
        return new AdcRllRung(List.of(new AdcRllElement(AdcRllElement.CONTROL, AdcRllElement.CONNECTOR, null),
                new AdcRllElement(new AdcInst_DL(new AdcDataOperand(tags[0]))),
                new AdcRllElement(AdcRllElement.CONTROL, AdcRllElement.CONNECTOR, null),
                new AdcRllElement(new AdcInst_DL(new AdcDataOperand(tags[1])))), false);
    }

    @Test
    void sendsTheTagsOfTheSelectedRungsToTheDataView() throws Exception {
        AdcTag start = new AdcTag("Start", 11);
        AdcTag stop = new AdcTag("Stop", 11);
        AdcTag level = new AdcTag("Level", 11);
        AdcTag other = new AdcTag("Other", 11);
        AdcTask task = new AdcTask("Main", "Main", "");
        // Rung 0 reads Start and Stop, rung 1 reads Level and Start, and rung 2 reads Other twice
        // but lies outside the selection, so Other must not reach the view.
        task.setProgram(new DefaultProgramFactory(List.of(rung(start, stop), rung(level, start), rung(other, other))));
        SwingUtilities.invokeAndWait(() -> {
            LadderEditorPanel editor = new LadderEditorPanel(task, true);
            assertFalse(MonitorInDataViewAction.getInstance().isEnabled());
            // Rows 0 and 1 are selected before activation, so the editor already holds a selection
            // when it becomes the active one.
            editor.getLadderPanel().getGrid().getSelection().selectRows(0, 1);
            editor.activate();
            assertTrue(MonitorInDataViewAction.getInstance().isEnabled());

            MonitorInDataViewAction.getInstance().actionPerformed(null);

            // The list is keyed by a title made of the task name and the one-based rung range, so
            // rows 0 to 1 give "Rungs: 1-2"; Start's second use in rung 1 adds nothing, leaving
            // Start, Stop, Level.
            DataViewPanel view = (DataViewPanel) DataViewPanel.getPanel();
            // every tag each time an operand uses it; the data view shows each once
            assertEquals(List.of(start, stop, level), view.getMonitoredTags("Main - Rungs: 1-2"));
            editor.destruct();
            assertFalse(MonitorInDataViewAction.getInstance().isEnabled());
            // The action may have put the data view in a window of its own; disposing that window
            // keeps it from outlasting the test.
            Window w = SwingUtilities.getWindowAncestor(view);
            if (w != null) {
                w.dispose();
            }
        });
    }
}
