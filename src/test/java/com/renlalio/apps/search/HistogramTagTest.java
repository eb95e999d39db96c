/*
 * Checks tag search and replace over a histogram's trigger and channel tags. The set-up registers
 * three tags in a new project and stores one histogram model on the desktop under the name Tank,
 * and each test reads that stored model back after searching. One test replaces a channel tag
 * through TagSearchDialog and then undoes it. The other inspects the HistogramTag hits that
 * TagSearch.find returns, their descriptions, and which replacement tags they refuse.
 */
package com.renlalio.apps.search;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.apps.pac.desktop.Desktop2;
import com.renlalio.apps.pac.plc.histogram.HistogramModel;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcBitOfWordTag;
import com.renlalio.common.model.tag.AdcTag;

class HistogramTagTest {

    private AdcTag level;
    private AdcTag pressure;
    private AdcTag start;
    private HistogramModel series;

    @BeforeEach
    void projectWithAHistogram() {
        // Undo is enabled before any edit, so the replacement in the first test can be undone.
        UndoManager.enable();
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        level = new AdcTag("Level", 43);
        pressure = new AdcTag("Pressure", 43);
        start = new AdcTag("Start", 11);
        project.getTagnameDictionary().addTag(level);
        project.getTagnameDictionary().addTag(pressure);
        project.getTagnameDictionary().addTag(start);
        // The trigger holds the Start tag itself, while channels are plain series keys. Flow names
        // no registered tag, so it is left as it is.
        series = new HistogramModel();
        series.getTrigger().setData(start);
        series.getChannels().add("Level");
        series.getChannels().add("Flow");
        Desktop2.getInstance().putModel(PacUtils.getHistogramType(), "Tank", series);
    }

    /**
     * Reads the model back from the desktop instead of using the field, so the assertions see what
     * the desktop holds after edits and undo.
     */
    private HistogramModel stored() {
        return (HistogramModel) Desktop2.getInstance().getModels(PacUtils.getHistogramType()).get("Tank");
    }

    @Test
    void channelTagReplacedThroughTheSearchAndUndone() {
        TagSearchDialog dialog = new TagSearchDialog(null);
        // The lower-case find text still hits the channel keyed Level, as the assertions below
        // show.
        dialog.setFindText("level");
        dialog.search();
        // A null result from replace means no error message. The channel key changes in the stored
        // model, and the desktop selects Tank.
        assertNull(dialog.replace("Pressure"));
        assertEquals("Pressure", stored().getChannels().getSeriesKey(0));
        assertEquals("Flow", stored().getChannels().getSeriesKey(1));
        assertEquals("Tank", Desktop2.getInstance().getSelected());

        // One undo restores the original channel key.
        UndoManager.undo();
        assertEquals("Level", stored().getChannels().getSeriesKey(0));
    }

    @Test
    void triggerHitsAndRefusedReplacements() {
        List<SearchResultGroup> groups = TagSearch.find("Start", false);
        assertEquals(2, groups.size(), "the series, then the project's tags");
        // The first item of the first group is the trigger hit.
        HistogramTag trigger = (HistogramTag) groups.get(0).getItems().get(0);
        assertEquals("Trigger Tag Start", trigger.describe());
        // The trigger refuses a bit-of-word tag with this message. It also refuses Level (type 43,
        // where Start is type 11) with some non-null message.
        assertEquals("Cannot replace with a bit of word tag", trigger.validateReplacement(new AdcBitOfWordTag(level, 1)));
        assertNotNull(trigger.validateReplacement(level));

        HistogramTag channel = (HistogramTag) TagSearch.find("Level", false).get(0).getItems().get(0);
        // Channels are counted from 1 in descriptions: series key 0 reads as Channel # 1.
        assertEquals("Channel # 1 Level", channel.describe());
        // A channel accepts Pressure, another tag of type 43.
        assertNull(channel.validateReplacement(pressure));

        // replacing a tag with itself is no edit
        assertFalse(channel.replaceWithTag(level));
        // The false result goes with an unchanged key.
        assertEquals("Level", stored().getChannels().getSeriesKey(0));
    }
}
