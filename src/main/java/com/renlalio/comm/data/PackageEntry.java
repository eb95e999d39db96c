/*
 * One file of a firmware package as the catalog lists it (its file, title, text and, for the
 * forced-only entries, whether it is the group's init file), or one component that the CPU reports
 * on connect, which may be disabled.
 */
package com.renlalio.comm.data;

import java.io.File;
import java.util.Objects;

public class PackageEntry
{
  private final File file;
  private final String title;
  private final String text;
  private final Boolean init; // null for a plain file; set for a config file, true for the group's init file
  private boolean disabled;

  public PackageEntry(File file, String title, String text, Boolean init)
  {
    this.file = file;
    this.title = title;
    this.text = text;
    this.init = init;
  }

  public File getFile()
  {
    return file;
  }

  public String getTitle()
  {
    return title;
  }

  public String getText()
  {
    return text;
  }

  public int getLength()
  {
    return file == null ? 0 : (int) file.length();
  }

  public boolean isConfigFile()
  {
    return init != null;
  }

  public boolean isGroupFile()
  {
    return Boolean.TRUE.equals(init);
  }

  public boolean isDisabled()
  {
    return disabled;
  }

  public void setDisabled(boolean disabled)
  {
    this.disabled = disabled;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof PackageEntry && Objects.equals(file, ((PackageEntry) o).file);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(file);
  }
}
