/*
 * One value of a tag values file: the system id of a tag or array element and its value, which is
 * an int (type 0), a byte (type 1) or a block of bytes such as a string's characters (type 2).
 * Entries order by system id, read as an unsigned number.
 */
package com.renlalio.common.model.ftp;

public class TagValueEntry implements Comparable<TagValueEntry> {

    private final long systemId;
    private final int type;
    private final int intValue;
    private final byte[] bytes;

    private TagValueEntry(long systemId, int type, int intValue, byte[] bytes) {
        this.systemId = systemId;
        this.type = type;
        this.intValue = intValue;
        this.bytes = bytes;
    }

    public TagValueEntry(long systemId, int value) {
        this(systemId, 0, value, null);
    }

    public TagValueEntry(long systemId, byte value) {
        this(systemId, 1, value, null);
    }

    public TagValueEntry(long systemId, byte[] value) {
        this(systemId, 2, 0, value);
    }

    public long getSystemId() {
        return systemId;
    }

    public int getType() {
        return type;
    }

    public int getIntValue() {
        return intValue;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int compareTo(TagValueEntry other) {
        return Long.compareUnsigned(systemId, other.systemId);
    }
}
