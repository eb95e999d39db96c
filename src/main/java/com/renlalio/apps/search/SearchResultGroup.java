/*
 * A group of search hits that share one place (a histogram series, a task ...), shown under its
 * name in the search results.
 */
package com.renlalio.apps.search;

import java.util.ArrayList;
import java.util.List;

public class SearchResultGroup
{
  private final String name;
  private final List<AbstractTagItem> items = new ArrayList<>();

  public SearchResultGroup(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public List<AbstractTagItem> getItems()
  {
    return items;
  }

  void add(AbstractTagItem item)
  {
    items.add(item);
  }
}
