/*
 * Finds where a tag is used in the data view's histogram series, as trigger or as channel, and
 * gives each place as a hit that can put another tag there undoably; the project's tags that
 * match follow as hits of their own.
 */
package com.renlalio.apps.search;

import com.renlalio.apps.pac.desktop.Desktop2;
import com.renlalio.apps.pac.plc.histogram.HistogramModel;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.CsvFormats;
import unnamed.TagQueryFacade;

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

  /** A project tag that matches; it is no place of use, so nothing is put in its place. */
  static class ProjectTag extends AbstractTagItem
  {
    ProjectTag(String name, SearchResultGroup parent)
    {
      super(name, parent);
    }

    @Override
    protected String getSeriesName()
    {
      return null;
    }

    @Override
    public String describe()
    {
      return getDisplayName();
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public String validateReplacement(AdcAbstractTag tag)
    {
      return null;
    }

    @Override
    public boolean replaceTag(AdcAbstractTag tag, String tagName, String path, boolean replaceBits)
    {
      return false;
    }

    @Override
    public boolean replaceWithTag(AdcAbstractTag tag)
    {
      return false;
    }

    @Override
    public int compareTo(Object o)
    {
      return getDisplayName().compareToIgnoreCase(((AbstractTagItem) o).getDisplayName());
    }
  }

  /**
   * The groups of hits for the tag name, where '*' stands for any text: one group a series whose
   * trigger or channels name a matching tag (or the name itself, case ignored), then the project's
   * matching tags.
   */
  public static List<SearchResultGroup> find(String tagName, boolean matchCase)
  {
    SearchResultGroup tags = new SearchResultGroup("Tags");
    Set<String> names = new HashSet<>();
    AdcProject project = PacUtils.getProject();
    if (project != null && !tagName.isEmpty())
    {
      for (AdcAbstractTag tag : new TagQueryFacade().searchTags(project, tagName, CsvFormats.CsvFormat.csvFileBasic, 0, matchCase, null, '*', false))
      {
        new ProjectTag(tag.getTagName(), tags);
        names.add(tag.getTagName());
      }
    }
    Desktop2 desktop = Desktop2.getInstance();
    desktop.reload();
    List<SearchResultGroup> groups = new ArrayList<>();
    for (Map.Entry<String, Object> e : desktop.getModels(PacUtils.getHistogramType()).entrySet())
    {
      HistogramModel model = (HistogramModel) e.getValue();
      SearchResultGroup group = new SearchResultGroup("Histogram " + e.getKey());
      AdcAbstractTag trigger = model.getTrigger().getTag();
      if (trigger != null && (names.contains(trigger.getTagName()) || trigger.getTagName().equalsIgnoreCase(tagName)))
        new Hit(trigger.getTagName(), e.getKey(), group);
      for (int i = 0; i < model.getChannels().size(); i++)
      {
        String key = (String) model.getChannels().getSeriesKey(i);
        if (names.contains(key) || tagName.equalsIgnoreCase(key))
          new Hit(key, e.getKey(), i, group);
      }
      if (!group.getItems().isEmpty())
        groups.add(group);
    }
    if (!tags.getItems().isEmpty())
      groups.add(tags);
    return groups;
  }
}
