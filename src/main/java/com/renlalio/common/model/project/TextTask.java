/*
 * A task whose program is written as structured text rather than as ladder rungs.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.udi.TextProgramSource;

import jakarta.xml.bind.annotation.XmlTransient;

import java.util.SortedSet;
import java.util.TreeSet;

public class TextTask extends AdcTask implements TextProgramSource {
    @jakarta.xml.bind.annotation.XmlElement
    private String content = "";
    private SortedSet<PlacedInstructionList> placedInstructionLists = new TreeSet<>();

    private TreeSet<BlockInfo> tagBlocks = new TreeSet<>();

    // for reading from XML
    private TextTask() {
    }

    public TextTask(int seqnum, String name) {
        super(seqnum, name, "", "Unknown");
    }

    // a copy of the model's identity and settings; allocate gives it a task number of its own
    public TextTask(AdcTask model, boolean allocate) {
        super(model);
        if (allocate) {
            allocateNewTaskNumber();
        }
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

    // where the text names tags, as the last parse found them; found again by parsing, so not
    // written
    @XmlTransient
    public TreeSet<BlockInfo> getTagBlocks() {
        return tagBlocks;
    }

    public void setTagBlocks(TreeSet<BlockInfo> tagBlocks) {
        this.tagBlocks = tagBlocks;
    }

    // the text and the instruction lists placed in it; null lists mean none
    public void setContent(String content, SortedSet<PlacedInstructionList> placedInstructionLists) {
        this.content = content;
        this.placedInstructionLists = placedInstructionLists == null ? new TreeSet<>() : placedInstructionLists;
    }
}
