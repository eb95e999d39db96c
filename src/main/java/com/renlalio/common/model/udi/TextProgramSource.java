/*
 * A program written as structured text: its source text, and the instruction lists placed in it,
 * each at the character offset of the call that they belong to. BlockInfo marks where a tag is
 * named in the text.
 */
package com.renlalio.common.model.udi;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.InstructionXmlAdapter;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public interface TextProgramSource extends ProgramSource {

	String getContent();

	SortedSet<PlacedInstructionList> getPlacedInstructionLists();

	/** Replaces the text and the instruction lists placed in it; null lists mean none. */
	void setContent(String content, SortedSet<PlacedInstructionList> placedInstructionLists);

	/** Where the text names tags, as the last check found them. */
	TreeSet<BlockInfo> getTagBlocks();

	void setTagBlocks(TreeSet<BlockInfo> tagBlocks);

	/** The instructions of one call in the text, at the character offset where the call starts. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class PlacedInstructionList implements Comparable<PlacedInstructionList>, Cloneable {
		@XmlAttribute
		private int offset;
		@XmlElement(name = "instruction")
		@XmlJavaTypeAdapter(InstructionXmlAdapter.class)
		private List<AdcInstruction> instructions;

		// for reading from XML
		private PlacedInstructionList() {
			instructions = new ArrayList<>();
		}

		public PlacedInstructionList(int offset, List<AdcInstruction> instructions) {
			this.offset = offset;
			this.instructions = instructions;
		}

		public int getOffset() {
			return offset;
		}

		public List<AdcInstruction> getInstructions() {
			return instructions;
		}

		@Override
		public int compareTo(PlacedInstructionList other) {
			return Integer.compare(offset, other.offset);
		}

		// a copy at the same offset with a list of its own
		@Override
		public PlacedInstructionList clone() {
			return new PlacedInstructionList(offset, new ArrayList<>(instructions));
		}
	}

	/** Where a tag is named in the text: start offset, length and the name as written. */
	public static class BlockInfo implements Comparable<BlockInfo> {
		private static final Comparator<BlockInfo> ORDER = Comparator.comparingInt(BlockInfo::getStart)
			.thenComparingInt(BlockInfo::getLength).thenComparing(BlockInfo::getName);

		private final int start;
		private final int length;
		private final String name;

		public BlockInfo(int start, int length, String name) {
			this.start = start;
			this.length = length;
			this.name = name;
		}

		public int getStart() {
			return start;
		}

		public int getLength() {
			return length;
		}

		public String getName() {
			return name;
		}

		@Override
		public int compareTo(BlockInfo other) {
			return ORDER.compare(this, other);
		}
	}
}
