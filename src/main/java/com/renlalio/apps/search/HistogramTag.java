/*
 * Represents one tag reference inside a histogram series as a search hit. That reference is either
 * the series trigger tag or one channel, whose tag is kept as a series-key string. Each access
 * fetches the model fresh from the desktop through getHistogramSeries. Edits change that model and
 * write it back through saveHistogramSeries, which also reselects the series. Replacements go
 * through an undoable edit whose old and new values are computed before anything is applied.
 */
package com.renlalio.apps.search;

import com.renlalio.apps.pac.desktop.Desktop2;
import com.renlalio.apps.pac.plc.histogram.HistogramModel;
import com.renlalio.apps.pac.undoedits.UndoEditBase;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.undo.UndoEdit;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcBitOfWordTag;

import unnamed.DataType;
import unnamed.DataTypeSpec;
import unnamed.TagNameDictionary;
import unnamed.TagTypes;

public abstract class HistogramTag extends AbstractTagItem
{
  /**
   * Key under which the desktop stores this item's HistogramModel; also used to reselect the
   * series after reloads and saves.
   */
  private String seriesName;
  /**
   * Fixed by the constructor chosen: true for the trigger tag, false for a channel.
   */
  private boolean trigger;
  private int channelIndex;

  /**
   * Trigger constructor; channelIndex stays 0 and is not consulted while trigger is true.
   */
  HistogramTag(String name, String seriesName, SearchResultGroup parent)
  {
    super(name, parent);
    this.seriesName = seriesName;
    trigger = true;
  }

  HistogramTag(String name, String seriesName, int channelIndex, SearchResultGroup parent)
  {
    super(name, parent);
    this.seriesName = seriesName;
    trigger = false;
    this.channelIndex = channelIndex;
  }

  @Override
  protected String getSeriesName()
  {
    return seriesName;
  }

  protected boolean isTrigger()
  {
    return trigger;
  }

  protected int getIndex()
  {
    return channelIndex;
  }

  @Override
  public String describe()
  {
    // Channels are shown one-based, so channelIndex 0 reads as "Channel # 1".
    return trigger ? "Trigger Tag " + getDisplayName() : "Channel # " + (channelIndex + 1) + " " + getDisplayName();
  }

  abstract Desktop2 getDesktop();

  @Override
  public void refresh()
  {
    // The key is taken before reload so the same series is reselected in the refreshed desktop.
    String selectKey = getSeriesName();
    Desktop2 dk = getDesktop();
    dk.reload();
    dk.select(selectKey);
  }

  HistogramModel getHistogramSeries()
  {
    // Looked up by series name on every call, so each edit starts from the desktop's current
    // model.
    return (HistogramModel) getDesktop().getModels(PacUtils.getHistogramType()).get(getSeriesName());
  }

  void saveHistogramSeries(HistogramModel model)
  {
    Desktop2 dk = getDesktop();
    String selectKey = getSeriesName();
    dk.putModel(PacUtils.getHistogramType(), getSeriesName(), model);
    dk.select(selectKey);
  }

  @Override
  public String validateReplacement(AdcAbstractTag tag)
  {
    // Bit-of-word tags are rejected before any lookup, for trigger and channel items alike.
    if (tag instanceof AdcBitOfWordTag)
      return "Cannot replace with a bit of word tag";
    if (trigger)
      return checkReplacement(getHistogramSeries().getTrigger().getTag(), tag);
    // Channel tags are stored as text, so the key is parsed against the tag dictionary with
    // literals disallowed to recover the tag; an unparsable key returns null without calling
    // checkReplacement.
    String oldName = (String) getHistogramSeries().getChannels().getSeriesKey(channelIndex);
    TagNameDictionary tnd = PacUtils.getTagDictionary();
    DataTypeSpec dts = new DataTypeSpec(DataType.ANY_IN);
    dts.setAllowLiterals(false);
    AdcDataOperand oldTag = TagTypes.parseOperand(oldName, tnd, dts, false);
    return oldTag == null ? null : checkReplacement(oldTag.getTag(), tag);
  }

  protected String replaceTagName(String oldName, String tagName, AdcAbstractTag tag, String path, boolean replaceBits)
  {
    String newName = oldName;
    TagNameDictionary tnd = PacUtils.getTagDictionary();
    DataTypeSpec dts = new DataTypeSpec(DataType.ANY_IN);
    dts.setAllowLiterals(false);
    AdcDataOperand oldTag = TagTypes.parseOperand(oldName, tnd, dts, false);
    if (oldTag != null)
    {
      AdcAbstractTag original = oldTag.getTag();
      AdcAbstractTag replacement = replaceTag(original, tagName, tag, path, replaceBits);
      // Hands back the very same oldName instance when the tag is unchanged, which the edit's
      // reference comparison relies on.
      newName = replacement == original ? oldName : replacement.getTagName();
    }
    return newName;
  }

  @Override
  public boolean replaceTag(final AdcAbstractTag tag, final String tagName, final String path, final boolean replaceBits)
  {
    // Undoable edit swapping the trigger tag or the channel's series key
    UndoEdit edit = new UndoEditBase()
    {
      Object oldValue = null;
      Object newValue = null;

      {
        // Computed when the edit is built, before it is applied, so isSignificant can be asked
        // first.
        oldValue = trigger ? getHistogramSeries().getTrigger().getTag() : (String) getHistogramSeries().getChannels().getSeriesKey(channelIndex);
        newValue = trigger ? replaceTag((AdcAbstractTag) oldValue, tagName, tag, path, replaceBits) : replaceTagName((String) oldValue, tagName, tag, path, replaceBits);
      }

      @Override
      public boolean isSignificant()
      {
        // Reference comparison: both replacement helpers return the original object when nothing
        // was replaced.
        return oldValue != newValue;
      }

      @Override
      public void undo()
      {
        HistogramModel hm = getHistogramSeries();
        if (trigger)
          hm.getTrigger().setData((AdcAbstractTag) oldValue);
        else
          hm.getChannels().getSeries(channelIndex).setKey((String) oldValue);
        // Stores the changed model back in the desktop and reselects the series; otherwise the
        // change would stay only in the fetched model.
        saveHistogramSeries(hm);
        super.undo();
      }

      @Override
      public void redo()
      {
        HistogramModel hm = getHistogramSeries();
        if (trigger)
          hm.getTrigger().setData((AdcAbstractTag) newValue);
        else
          hm.getChannels().getSeries(channelIndex).setKey((String) newValue);
        saveHistogramSeries(hm);
        super.redo();
      }
    };
    // Only significant edits are performed and registered, so a no-op replacement adds nothing to
    // the undo stack and returns false.
    boolean significant = edit.isSignificant();
    if (significant)
    {
      edit.perform();
      UndoManager.addEdit(edit);
    }
    return significant;
  }

  @Override
  public boolean replaceWithTag(final AdcAbstractTag tag)
  {
    return replaceTag(tag, null, null, true);
  }

  public int compareItems(HistogramTag p)
  {
    // Values alternate between this item and p: trigger flags first, then channel indexes.
    return compareValues(new Comparable[] {isTrigger(), p.isTrigger(), getIndex(), p.getIndex()});
  }

  @Override
  public int compareTo(Object p)
  {
    return compareItems((HistogramTag) p);
  }

}
