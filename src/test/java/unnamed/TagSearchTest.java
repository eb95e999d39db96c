/*
 * Builds a project with three tags and one histogram series, then runs tag search over both tags
 * and histogram channels, replaces a channel through the search dialog and undoes it. newSeries
 * opens the New Histogram Series form from the data view panel. A dialog handler fills the form's
 * three text fields and records the text of any other message box in told, so told gathers
 * messages across calls. found flattens the result groups into "group: item" strings, which the
 * assertions compare in order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.desktop.Desktop2;
import com.renlalio.apps.pac.desktop.dataview2panel.DataViewPanel;
import com.renlalio.apps.pac.plc.histogram.HistogramModel;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.search.SearchResultGroup;
import com.renlalio.apps.search.TagSearch;
import com.renlalio.apps.search.TagSearchDialog;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;

/**
 * Edit > Find Tag over the project's tags (wildcard, case) and a histogram series made with Edit >
 * New Histogram Series, whose channel is replaced and the replacement undone.
 */
class TagSearchTest {

    /**
     * Shared by both newSeries calls and not cleared between them, so the first assertion sees
     * exactly the messages of the first call.
     */
    private final List<String> told = new ArrayList<>();

    /** New Histogram Series with its form filled in; the messages it shows are kept in told. */
    private void newSeries(String name, String trigger, String channels) {
        try (DialogAnswers answers = new DialogAnswers(d -> {
            JOptionPane pane = DialogAnswers.find(d.getContentPane(), JOptionPane.class);
            // The form's message is an array of components, which sets it apart from plain message
            // boxes; its text fields are filled in order as name, trigger and channels, so a form
            // with fewer than three would throw.
            if (pane != null && pane.getMessage() instanceof Object[]) {
                List<JTextField> fields = SwingDriver.all(d, JTextField.class);
                fields.get(0).setText(name);
                fields.get(1).setText(trigger);
                fields.get(2).setText(channels);
            } else if (pane != null) {
                told.add(String.valueOf(pane.getMessage()));
            }
            // Any dialog this handler meets, form or message box, is answered with OK.
            return DialogAnswers.option(d, JOptionPane.OK_OPTION);
        })) {
            ((DataViewPanel) DataViewPanel.getPanel()).newHistogramSeries(null);
        }
    }

    private static List<String> found(String text, boolean matchCase) {
        List<String> hits = new ArrayList<>();
        // Group order and item order are kept as TagSearch returns them; each item becomes "group
        // name: item description".
        for (SearchResultGroup group : TagSearch.find(text, matchCase))
            group.getItems().forEach(i -> hits.add(group.getName() + ": " + i.describe()));
        return hits;
    }

    @Test
    void tagsAndHistogramChannelsAreFoundAndAChannelIsReplacedUndoably() {
        UndoManager.enable();
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        for (String name : new String[] { "Motor1", "Motor2", "Pump" })
            project.getTagnameDictionary().addTag(new AdcTag(name, 43));
        // Histogram models live in the desktop singleton, so earlier series are cleared to leave
        // only the one made here in the search results.
        Desktop2.getInstance().getModels(PacUtils.getHistogramType()).clear();

        // Valve is not a tag, so the form reports it; the next call, with only Motor1, gives Line
        // its single channel.
        newSeries("Line", "Pump", "Motor1; Valve");
        assertEquals(List.of("No tag 'Valve'"), told);
        newSeries("Line", "Pump", "Motor1");
        assertEquals(List.of("Histogram Line: Channel # 1 Motor1", "Tags: Motor1", "Tags: Motor2"), found("motor*", false));
        // With matchCase on, "motor*" matches nothing, because Motor1, Motor2 and the channel key
        // all start with an upper-case M.
        assertEquals(List.of(), found("motor*", true));

        TagSearchDialog dialog = new TagSearchDialog(null);
        dialog.setFindText("Motor1");
        dialog.search();
        // The search found Motor1 both as a tag and as Line's channel; replace is expected to
        // return null and to rename the channel key, which one undo restores.
        assertNull(dialog.replace("Motor2"));
        HistogramModel line = (HistogramModel) Desktop2.getInstance().getModels(PacUtils.getHistogramType()).get("Line");
        assertEquals("Motor2", line.getChannels().getSeriesKey(0));
        UndoManager.undo();
        assertEquals("Motor1", line.getChannels().getSeriesKey(0));
        // If the data view panel sits in a window, that window is disposed so it does not stay
        // open after the test.
        java.awt.Window dataView = javax.swing.SwingUtilities.getWindowAncestor(DataViewPanel.getPanel());
        if (dataView != null)
            dataView.dispose();
    }
}
