/*
 * Finds where a tag is used in the data view's histogram series, as trigger or as channel, and
 * gives each place as a hit that can put another tag there undoably.
 */
package com.renlalio.apps.search;

import com.renlalio.apps.pac.desktop.Desktop2;
import com.renlalio.apps.pac.plc.histogram.HistogramModel;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TagSearch
{
  /** A hit in a series of the data view's desktop. */
  static class Hit extends HistogramTag
  {
    Hit(String name, String seriesName, SearchResultGroup parent)
    {
      super(name, seriesName, parent);
    }

    Hit(String name, String seriesName, int channelIndex, SearchResultGroup parent)
    {
      super(name, seriesName, channelIndex, parent);
    }

    @Override
    Desktop2 getDesktop()
    {
      return Desktop2.getInstance();
    }
  }

  /** The groups of hits for the tag name (case ignored), one group a series. */
  public static List<SearchResultGroup> find(String tagName)
  {
    Desktop2 desktop = Desktop2.getInstance();
    desktop.reload();
    List<SearchResultGroup> groups = new ArrayList<>();
    for (Map.Entry<String, Object> e : desktop.getModels(PacUtils.getHistogramType()).entrySet())
    {
      HistogramModel model = (HistogramModel) e.getValue();
      SearchResultGroup group = new SearchResultGroup("Histogram " + e.getKey());
      AdcAbstractTag trigger = model.getTrigger().getTag();
      if (trigger != null && trigger.getTagName().equalsIgnoreCase(tagName))
        new Hit(trigger.getTagName(), e.getKey(), group);
      for (int i = 0; i < model.getChannels().size(); i++)
      {
        String key = (String) model.getChannels().getSeriesKey(i);
        if (tagName.equalsIgnoreCase(key))
          new Hit(key, e.getKey(), i, group);
      }
      if (!group.getItems().isEmpty())
        groups.add(group);
    }
    return groups;
  }
}
