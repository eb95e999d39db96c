/*
 * A tag local to a program, as an operand holds it. With map mode MAP_BY_REFERENCE it stands for
 * another operand, its tag reference, whose tag is the one read and monitored.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.instruction.AdcDataOperand;

public class AdcLocalTag extends BasicTag {

    public static final int MAP_BY_REFERENCE = 2;

    private final int mapMode;
    private final AdcDataOperand tagRef;

    public AdcLocalTag(int mapMode, AdcDataOperand tagRef) {
        this.mapMode = mapMode;
        this.tagRef = tagRef;
    }

    public int getMapMode() {
        return mapMode;
    }

    public AdcDataOperand getTagRef() {
        return tagRef;
    }
}
