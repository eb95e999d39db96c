/*
 * A version number of four parts (major, minor, build and revision) packed into one int, one byte
 * each from the high byte down, so 0x04050001 is version 4.5.0.1.
 */
package com.renlalio.data;

import java.io.Serializable;

public class VersionId implements Serializable {

    private final int value;

    public VersionId(int value) {
        this.value = value;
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
}
