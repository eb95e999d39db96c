/*
 * A UDI definition whose program is written as structured text: the source text, the instruction
 * lists placed in it and the tag blocks found in it, in place of ladder rungs.
 */
package com.renlalio.common.model.udi;

import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.udi.TextProgramSource.BlockInfo;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class StructuredTextUDI extends UDIDefinition implements TextProgramSource
{
	private String content = "";
	private SortedSet<PlacedInstructionList> placedInstructionLists = new TreeSet<>();
	private TreeSet<BlockInfo> tagBlocks = new TreeSet<>();

	public StructuredTextUDI()
	{
	}

	// Gets the system tags like any new definition, but no default ladder program.
	public StructuredTextUDI(String name)
	{
		super(name, false);
	}

	// no ladder program, so none of the breakpoints that the ladder editors count
	@Override
	public int getBreakpointCount()
	{
		return getProgram() == null ? 0 : super.getBreakpointCount();
	}

	// no ladder program, so the parameters alone record symbol names
	@Override
	public List<? extends SymbolNameContainer> getSymbolNameContainers()
	{
		return getProgram() == null ? getActiveTagDictionary().getParamTags() : super.getSymbolNameContainers();
	}

	@Override
	@XmlElement
	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	@Override
	public SortedSet<PlacedInstructionList> getPlacedInstructionLists()
	{
		return placedInstructionLists;
	}

	// the text and the instruction lists placed in it; null lists mean none
	public void setContent(String content, SortedSet<PlacedInstructionList> placedInstructionLists)
	{
		this.content = content;
		this.placedInstructionLists = placedInstructionLists == null ? new TreeSet<>() : placedInstructionLists;
	}

	// found again by parsing the text, so not written
	@XmlTransient
	public TreeSet<BlockInfo> getTagBlocks()
	{
		return tagBlocks;
	}

	public void setTagBlocks(TreeSet<BlockInfo> tagBlocks)
	{
		this.tagBlocks = tagBlocks;
	}

	/** Drops the placed lists that no longer lie inside the text. */
	public void trimPlacedInstructionLists()
	{
		placedInstructionLists.removeIf(l -> l.getOffset() < 0 || l.getOffset() >= content.length());
	}
}
