/*
 * One place where a tag is used, found by a tag search: it describes itself, says whether a tag
 * may take the found tag's place, and replaces it there undoably.
 */
package com.renlalio.apps.search;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcBitOfWordTag;

public abstract class AbstractTagItem implements Comparable<Object>
{
  private final String displayName;
  private final SearchResultGroup parent;

  protected AbstractTagItem(String displayName, SearchResultGroup parent)
  {
    this.displayName = displayName;
    this.parent = parent;
    parent.add(this);
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public SearchResultGroup getParent()
  {
    return parent;
  }

  /** The name of the series (or other view) the hit is in. */
  protected abstract String getSeriesName();

  public abstract String describe();

  /** Shows the place of the hit again after a change. */
  public abstract void refresh();

  /** Null when the tag may take the found tag's place, else why not. */
  public abstract String validateReplacement(AdcAbstractTag tag);

  public abstract boolean replaceTag(AdcAbstractTag tag, String tagName, String path, boolean replaceBits);

  public abstract boolean replaceWithTag(AdcAbstractTag tag);

  /** Null when a tag of the new tag's data type may stand where the old one does. */
  protected String checkReplacement(AdcAbstractTag oldTag, AdcAbstractTag newTag)
  {
    if (oldTag != null && oldTag.getDataType() != newTag.getDataType())
      return "Cannot replace " + oldTag.getTagName() + " with " + newTag.getTagName() + " of another data type";
    return null;
  }

  /**
   * The tag to use in place of original: the replacement when original is the tag named tagName
   * (any tag when tagName is null), or, with replaceBits, the same bit of the replacement when
   * original is a bit of that tag; else original itself.
   */
  protected AdcAbstractTag replaceTag(AdcAbstractTag original, String tagName, AdcAbstractTag tag, String path, boolean replaceBits)
  {
    if (original == null)
      return null;
    if (tagName == null || tagName.equalsIgnoreCase(original.getTagName()))
      return tag;
    if (replaceBits && original instanceof AdcBitOfWordTag)
    {
      AdcBitOfWordTag bit = (AdcBitOfWordTag) original;
      AdcAbstractTag base = bit.getBaseTagRef().getTag();
      if (base != null && tagName.equalsIgnoreCase(base.getTagName()))
        return new AdcBitOfWordTag(tag, bit.getBitIndex());
    }
    return original;
  }

  /** Compares pairs of values (this item's, then the other's) in order; the first unequal pair decides. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected int compareValues(Comparable[] values)
  {
    for (int i = 0; i + 1 < values.length; i += 2)
    {
      int c = values[i].compareTo(values[i + 1]);
      if (c != 0)
        return c;
    }
    return 0;
  }
}
