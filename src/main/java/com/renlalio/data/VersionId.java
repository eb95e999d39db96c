/*
 * A version number of four parts (major, minor, build and revision) packed into one int, one byte
 * each from the high byte down, so 0x04050001 is version 4.5.0.1.
 */
package com.renlalio.data;

import java.io.Serializable;

public class VersionId implements Serializable {

    private final int value;

    // for reading from XML, which keeps no value of its own
    private VersionId() {
        this(0);
    }

    public VersionId(int value) {
        this.value = value;
    }

    /**
     * From its dotted text, e.g. "1.0.8.11"; missing parts are 0.
     */
    public VersionId(String text) {
        String[] parts = text.trim().split("\\.");
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (i < parts.length ? Integer.parseInt(parts[i].trim()) & 0xFF : 0);
        }
        this.value = v;
    }

    /**
     * From four bytes at the offset, high part first, as a file header holds it.
     */
    public VersionId(byte[] bytes, int offset) {
        this(((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF));
    }

    public int getMajorId() {
        return (value >>> 24) & 0xFF;
    }

    public int getMinorId() {
        return (value >>> 16) & 0xFF;
    }

    /**
     * The packed value, as stored for the project version in the user account list.
     */
    public int getIntValue() {
        return value;
    }

    /**
     * Orders by the packed value, unsigned, so from major down to revision.
     */
    public int compareTo(VersionId other) {
        return Integer.compareUnsigned(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionId && ((VersionId) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return (value >>> 24) + "." + ((value >>> 16) & 0xFF) + "." + ((value >>> 8) & 0xFF) + "." + (value & 0xFF);
    }

    public int getBuildId() {
        return (value >>> 8) & 0xFF;
    }

    public int getRevisionId() {
        return value & 0xFF;
    }

    /**
     * The first parts of the text form, so toString(2) of 1.3.0.7 is "1.3".
     */
    public String toString(int parts) {
        String[] all = toString().split("\\.");
        return String.join(".", java.util.Arrays.copyOf(all, Math.min(parts, all.length)));
    }

    /**
     * Compares the major and minor parts alone.
     */
    public int compareToMinor(VersionId other) {
        return Integer.compare(value >>> 16, other.value >>> 16);
    }
}
