/*
 * A version id built from its four parts; each part keeps its low byte, so new
 * AdcVersionId(4, 5, 0, 1) packs to 0x04050001. Its text form is the four parts joined by dots,
 * "4.5.0.1", and versions order by their parts from major down to revision.
 */
package com.renlalio.common.model.ftp;

import com.renlalio.data.VersionId;

public class AdcVersionId extends VersionId implements Comparable<AdcVersionId> {

    public AdcVersionId(int major, int minor, int build, int revision) {
        super((major & 0xFF) << 24 | (minor & 0xFF) << 16 | (build & 0xFF) << 8 | (revision & 0xFF));
    }

    /**
     * Parses the text form "major.minor.build.revision"; missing trailing parts count as 0, so
     * "1.2" is 1.2.0.0. Throws NumberFormatException for a part that is not a number.
     */
    public AdcVersionId(String version) {
        this(part(version, 0), part(version, 1), part(version, 2), part(version, 3));
    }

    private static int part(String version, int index) {
        String[] parts = version.trim().split("\\.");
        return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
    }

    /**
     * Compares the packed values as unsigned numbers, so a major part of 128 or more still sorts
     * above smaller ones.
     */
    @Override
    public int compareTo(AdcVersionId other) {
        return Integer.compareUnsigned(getIntValue(), other.getIntValue());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AdcVersionId other && other.getIntValue() == getIntValue();
    }

    @Override
    public int hashCode() {
        return getIntValue();
    }

    @Override
    public String toString() {
        int value = getIntValue();
        return (value >>> 24) + "." + ((value >>> 16) & 0xFF) + "." + ((value >>> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
