/*
 * A task whose program is written as structured text rather than as ladder rungs.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.udi.TextProgramSource;

import java.util.SortedSet;
import java.util.TreeSet;

public class TextTask extends AdcTask implements TextProgramSource {
    private String content = "";
    private SortedSet<PlacedInstructionList> placedInstructionLists = new TreeSet<>();

    public TextTask(int seqnum, String name) {
        super(seqnum, name, "", "Unknown");
    }

    @Override
    public boolean isLadderType() {
        return false;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public SortedSet<PlacedInstructionList> getPlacedInstructionLists() {
        return placedInstructionLists;
    }

    // the text and the instruction lists placed in it; null lists mean none
    public void setContent(String content, SortedSet<PlacedInstructionList> placedInstructionLists) {
        this.content = content;
        this.placedInstructionLists = placedInstructionLists == null ? new TreeSet<>() : placedInstructionLists;
    }
}
