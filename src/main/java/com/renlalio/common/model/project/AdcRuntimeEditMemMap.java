/*
 * The memory sizes the PLC keeps for a project so that it can be edited while running; a size of
 * 0 means none has been recorded yet.
 */
package com.renlalio.common.model.project;

import java.io.Serializable;

public class AdcRuntimeEditMemMap implements Serializable {

    /**
     * Bytes of tag memory.
     */
    private int tagMemSize;

    public int getTagMemSize() {
        return tagMemSize;
    }

    public void setTagMemSize(int tagMemSize) {
        this.tagMemSize = tagMemSize;
    }

    public void printTagMemSizes() {
        System.out.printf("Tag memory size: %d\n", tagMemSize);
    }
}
