/*
 * Reads a firmware package and catalogs its files by numeric type. The header's magic and format
 * version are checked, the payload is extracted into a temporary directory, and that directory is
 * scanned. A checksummed info.txt manifest drives the catalog when present; otherwise each file's
 * 32-byte header decides its types. Results land in three maps: versions (type to VersionId, in
 * insertion order), entries (type to file list) and counts. The copy constructor rescans an
 * extracted directory with another firmware version and force flag.
 */
package com.renlalio.comm.data;

import com.renlalio.data.VersionId;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.ChecksumUtils;
import unnamed.ErrorLogger;
import unnamed.FirmwareTypes;
import unnamed.ProfileIO;
import unnamed.ProjectFileIo;

public class PackageCatalog
{
  private static final VersionId minVersion = new VersionId("1.0.8.11");

  private File packageDir; // where files are located or extracted to
  private boolean temporary; // is package directory a temporary directory
  private Map<Integer, VersionId> versions = new LinkedHashMap<>(); // version ids
  private Map<Integer, List<PackageEntry>> entries = new HashMap<>(); // file entries
  private Map<Integer, Integer> counts = new HashMap<>(); // counts
  private short formatVersion = -1; // pkg format version of upgrade
  private String packageId;
  private ProfileIO.PackageType firmwareType;
  private VersionId firmwareVersion;

  public PackageCatalog(File pkgFile, VersionId version)
  {
    this(pkgFile, ProfileIO.PackageType.FIRMWARE_1, version);
  }

  public PackageCatalog(PackageCatalog srcCatalog, VersionId version, boolean force)
  {
    // Shares srcCatalog's directory but leaves temporary false, so only the original's reset
    // deletes it.
    packageDir = srcCatalog.packageDir;
    formatVersion = srcCatalog.formatVersion;
    packageId = srcCatalog.packageId;
    firmwareType = srcCatalog.firmwareType;
    firmwareVersion = version;
    try
    {
      scanDirectory(force);
    }
    catch (Exception e)
    {
      // Any failure empties versions, so isEmpty reports the catalog as unusable.
      ErrorLogger.b(e);
      versions.clear();
    }
  }

  protected PackageCatalog(File pkgFile, ProfileIO.PackageType pkgType, VersionId version)
  {
    firmwareType = pkgType;
    firmwareVersion = version;
    try (FileInputStream pkgInput = new FileInputStream(pkgFile))
    {
      // A rejected header skips extraction and leaves versions empty; scanning runs only when
      // extract returns 0.
      if (readHeader(pkgInput))
      {
        packageDir = ProjectFileIo.createTempDirectory();
        temporary = true;
        if (ProfileIO.extract(pkgInput, pkgType, packageDir.getPath()) == 0)
          scanDirectory(false);
      }
    }
    catch (Exception e)
    {
      ErrorLogger.b(e);
      versions.clear();
    }
  }

  private void scanDirectory(boolean force) throws IOException
  {
    File[] files = packageDir.listFiles();
    boolean hasInfo = false;
    for (File file : files)
    {
      if (file.getName().equals("info.txt"))
      {
        hasInfo = true;
        readInfoFile(file, force);
        break;
      }
    }
    // info.txt takes precedence; files are inspected one by one only without it.
    if (!hasInfo)
      scanFiles(files);
  }

  public boolean isEmpty()
  {
    return versions.isEmpty();
  }

  public boolean isNewerFormat()
  {
    // formatVersion is stored even when readHeader rejects the header, so this can flag a too-new
    // package after a failed load; -1 means no header was read.
    return formatVersion >= 0 && formatVersion > firmwareType.getMaxFormatVersion();
  }

  private boolean readHeader(FileInputStream pkgInput) throws IOException
  {
    DataInputStream input = new DataInputStream(pkgInput);
    if (firmwareType != null)
    {
      short magic = input.readShort();
      formatVersion = input.readShort();
      if (magic != firmwareType.getMagic() || formatVersion > firmwareType.getMaxFormatVersion())
        return false;
      int id = input.readInt();
      String text = "";
      // Takes the eight 4-bit groups of id from the top down and appends each in decimal, e.g.
      // 0x0102030A gives "01020310".
      for (int i = 28; i >= 0; i -= 4)
      {
        text += ((id >> i) & 0x0F);
      }
      packageId = "Package ID: " + text;
    }
    return true;
  }

  private void scanFiles(File[] files) throws IOException
  {
    for (File file : files)
    {
      // Files of 32 bytes or less cannot hold the header FileHeader reads and are skipped.
      if (file.length() > 32L)
      {
        final FileHeader header = new FileHeader(file, null);
        switch (header.type)
        {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            // Header types 1 to 6 go under three type keys without a version; 17, 18, 129 and 130
            // record the header version under one key, and 17 and 18 are also listed under 0.
            addEntry(1744895746, null, file, null, null);
            addEntry(2013331202, null, file, null, null);
            addEntry(0, null, file, null, null);
            break;
          case 17:
            putEntry(1744895746, header.version, null, file, null, null);
            addEntry(0, null, file, null, null);
            break;
          case 18:
            putEntry(2013331202, header.version, null, file, null, null);
            addEntry(0, null, file, null, null);
            break;
          case 129:
            putEntry(-1961296126, header.version, null, file, null, null);
            break;
          case 130:
            putEntry(-1961296127, header.version, null, file, null, null);
            break;
          default:
            // Unrecognized header types are kept only for firmware at or above minVersion.
            if (firmwareVersion != null && firmwareVersion.compareTo(minVersion) >= 0)
              addEntry(1744895746, null, file, null, null);
            break;
        }
      }
    }
  }

  protected void putEntry(int type, VersionId version, String title, File file, String text, Boolean init)
  {
    // Only putEntry registers a type in versions, so types reached through addEntry alone are
    // missing from getVersionKeys, containsType and isEmpty.
    versions.put(type, version);
    addEntry(type, title, file, text, init);
  }

  protected void addEntry(int type, String title, File file, String text, Boolean init)
  {
    List<PackageEntry> list = entries.get(type);
    if (list == null)
    {
      list = new ArrayList<>();
      entries.put(type, list);
    }
    final PackageEntry entry = new PackageEntry(file, title, text, init);
    // Entries already in the list, by contains, are not added again.
    if (!list.contains(entry))
      list.add(entry);
  }

  private void readInfoFile(File file, boolean force) throws IOException
  {
    try (FileInputStream input = new FileInputStream(file))
    {
      // The ChecksumUtils result, kept to its low 16 bits, must equal the first four header bytes
      // read big-endian, e.g. 00 00 12 34 gives 0x1234.
      int checksum = (ChecksumUtils.computeChecksum(file, 32) & 0xFFFF);
      byte[] bytes = new byte[32];

      // the first 4 bytes of the 32-byte header hold the expected checksum
      input.read(bytes);
      if (IntStream.range(0, 4).map(i -> bytes[i]).reduce(0, (a, b) -> ((a << 8) | (b & 0xFF))) == checksum)
      {
        // The reader shares the stream's descriptor, already past the 32-byte header, so only the
        // text lines after it are parsed.
        try (FileReader reader = new FileReader(input.getFD());
            BufferedReader buffer = new BufferedReader(reader))
        {
          String line;
          while ((line = buffer.readLine()) != null)
          {
            String[] tokens = line.split("\\s*,\\s*");
            if (tokens.length > 2)
            {
              String typeText = tokens[0].trim();
              if (typeText.startsWith("0x"))
                typeText = typeText.substring(2);
              // Optional 0x prefix; parsed as long and cast, so values above 0x7FFFFFFF become
              // negative, e.g. FFFFFFFF gives -1.
              int type = (int) Long.parseLong(typeText.trim(), 16);
              File packageFile = new File(file.getParent(), tokens[1].trim());
              parseLine(type, packageFile, tokens, force);
            }
          }
        }
      }
    }
  }

  /**
   * tokens holds type, file name, payload, count, text and subtitle in that order; empty text or
   * subtitle become null.
   */
  protected void parseLine(int type, File packageFile, String[] tokens, boolean force) throws IOException
  {
    String text = null;
    String subtitle = null;
    int payload = Integer.parseInt(tokens[2].trim());
    if (tokens.length >= 5)
    {
      text = tokens[4].trim();
      if (text.isEmpty())
        text = null;
    }
    if (tokens.length >= 6)
    {
      subtitle = tokens[5].trim();
      if (subtitle.isEmpty())
        subtitle = null;
    }
    // Payload 0 adds an entry without a version; 1 also records the count and the file header's
    // version; 2 is added only at or above minVersion; 3 and 4 only when forced, with 4 marked
    // init; others are ignored.
    switch (payload)
    {
      case 0:
      case 1:
        String countText = null;
        if (payload == 1)
        {
          if (tokens.length > 3)
            countText = tokens[3].trim();
          if (countText != null)
            counts.put(type, Integer.parseInt(countText));
          FileHeader header = new FileHeader(packageFile, tokens);
          putEntry(type, header.version, subtitle, packageFile, text, null);
        }
        if (FirmwareTypes.isFileSystemType(type))
          addEntry(0, subtitle, packageFile, text, null);
        // falls through
      case 2:
        // Payload 1 falls through but fails this test, since putEntry already added its entry.
        if (payload == 0 || (payload == 2 && firmwareVersion != null && firmwareVersion.compareTo(minVersion) >= 0))
          addEntry(type, subtitle, packageFile, text, null);
        break;
      case 3:
      case 4:
        // only included when forced
        if (force)
          addEntry(type, subtitle, packageFile, text, payload == 4);
        break;
    }
  }

  public void reset()
  {
    if (temporary)
      ProjectFileIo.deleteDirectory(packageDir);
    versions.clear();
    entries.clear();
    counts.clear();
  }

  public String getPackageId()
  {
    return packageId;
  }

  public int getTotalSize(int type)
  {
    int size = 0;
    // Counts every entry of the type, config files included, unlike getFileEntries.
    List<PackageEntry> list = entries.get(type);
    if (list == null)
      return size;
    for (PackageEntry entry : list)
      size += entry.getLength();
    return size;
  }

  public List<PackageEntry> getFileEntries(int type)
  {
    List<PackageEntry> list = entries.get(type);
    return list == null ? Collections.emptyList() : list.stream().filter(e -> !e.isConfigFile()).collect(Collectors.toList());
  }

  public Map.Entry<PackageEntry, List<PackageEntry>> getGroupEntry(int type)
  {
    List<PackageEntry> list = entries.get(type);
    List<PackageEntry> group = list == null ? Collections.emptyList() : list.stream().filter(e -> e.isConfigFile()).collect(Collectors.toList());
    // The key is the first group file among the config files, or null; the result is null when the
    // type has no config files.
    return group.isEmpty() ? null : new AbstractMap.SimpleEntry<>(
        group.stream().filter(e -> e.isGroupFile()).findFirst().orElse(null), group);
  }

  public Set<Integer> getVersionKeys()
  {
    // A live view, ordered by when each type was first recorded.
    return versions.keySet();
  }

  public VersionId getVersion(int type)
  {
    return versions.get(type);
  }

  public boolean containsType(int type)
  {
    return versions.containsKey(type);
  }

  public int getCount(int type)
  {
    Integer count = counts.get(type);
    return count != null ? count : 0;
  }

  private class FileHeader
  {
    private int flags;
    private int type;
    private VersionId version;

    private FileHeader(File file, String[] tokens) throws IOException
    {
      byte[] bytes = new byte[32];
      try (FileInputStream input = new FileInputStream(file))
      {
        input.read(bytes);
        // Bytes 16 to 19 form flags big-endian, and type is byte 17, e.g. 00 11 00 00 gives flags
        // 0x00110000 and type 17; the version starts at offset 24.
        flags = (bytes[16] & 0xFF) << 24 | (bytes[17] & 0xFF) << 16 | (bytes[18] & 0xFF) << 8 | (bytes[19] & 0xFF);
        type = bytes[17] & 0xFF;
        version = new VersionId(bytes, 24);
      }
    }
  }

}
