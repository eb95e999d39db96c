/*
 * The layout of the main program's data. allocate places, from the start address on, the tag
 * section, where every tag of the project but the I/O tags takes its place in tag order at a
 * 4-byte boundary, then the data sections A and B, whose contents the byte code carries: the
 * compiler's own data entries (DataSpec) are entries of section A, in the section their id names,
 * starting with their flag value or argument words; then the map of the modules' data
 * (PlcMemoryLayout), which gives the I/O tags their addresses. An address carries the mask of the
 * kind of value held there. The UDI programs' data follows, from
 * the end of this layout on, which is where their parameter frames count from. Once allocated,
 * the layout also knows the initial values of the tags as data blocks (BlockInfo) and each tag's
 * address by its system id.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.AdcTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.IntStream;

public class LayoutHolder extends AddressLayout implements DataSpec.Area, ProgramLayout {

	/**
	 * A part of the layout: where it starts, its size in bytes, and the address of each entry.
	 */
	public static class Section {
		private final String name;
		private long start;
		private int size;
		private final Map<String, Long> entries = new LinkedHashMap<>();

		public Section(String name) {
			this.name = name;
		}

		public long getStart() {
			return start;
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public void printLayout() {
			System.out.printf("%s\t0x%08X\t%d\n", name, start, size);
		}

		public void printEntries() {
			System.out.println("========== " + name + " ==========");
			entries.forEach((entry, addr) -> System.out.printf("0x%08X\t%s\n", addr, entry));
		}
	}

	/**
	 * The initial values of the tags and of the data entries as blocks of memory: per content type
	 * the start address and byte length of each block, and the words of the blocks in address
	 * order.
	 */
	public static class BlockInfo {
		private final Map<CompileContext.ContentType, SortedMap<Long, Integer>> blockRanges = new TreeMap<>();
		private final TreeMap<Long, List<Integer>> blockLists = new TreeMap<>();
		private final List<String> names = new ArrayList<>();
		private final CompileContext context;

		BlockInfo(CompileContext context) {
			this.context = context;
		}

		void addBlock(String name, long address, CompileContext.ContentType type, List<Integer> words, int length) {
			blockRanges.computeIfAbsent(type, k -> new TreeMap<>()).put(address, length);
			blockLists.put(address, words);
			names.add(name);
		}

		void clear() {
			blockRanges.clear();
			blockLists.clear();
			names.clear();
		}

		public Map<CompileContext.ContentType, SortedMap<Long, Integer>> getBlockRanges() {
			return blockRanges;
		}

		public List<List<Integer>> getBlockLists() {
			return new ArrayList<>(blockLists.values());
		}

		/**
		 * The project's symbols that name a block are used.
		 */
		public void resolveUnusedSymbols() {
			context.getProject().getPersistSymbols().stream()
					.filter(symbol -> names.stream().anyMatch(n -> n.equalsIgnoreCase(symbol.getName())))
					.forEach(symbol -> symbol.setUsed(true));
		}
	}

	private final SectionLayout sectionA;
	private final SectionLayout sectionB;
	private final Section tagSection = new Section("TAG");
	private final Section dataSection = new Section("DATA");
	private final Section addressSection = new Section("ALL");
	private final Map<AddressRequest, Long> tagAddresses = new LinkedHashMap<>();
	private final Map<DataSpec, BaseVariable> dataSpecs = new LinkedHashMap<>();
	private final BlockInfo blockInfo;
	private PlcMemoryLayout memoryMap;

	public LayoutHolder(CompileContext context) {
		super(context);
		blockInfo = new BlockInfo(context);
		sectionA = new SectionLayout(context, "A", true);
		sectionB = new SectionLayout(context, "B", true);
	}

	/** The data sections whose contents the code carries after the program's code */
	public SectionLayout getSectionA() {
		return sectionA;
	}

	public SectionLayout getSectionB() {
		return sectionB;
	}

	public Section getTagSection() {
		return tagSection;
	}

	/** The tag section, whose entries are the tags */
	public Section getTagTable() {
		return tagSection;
	}

	public Section getAddressSection() {
		return addressSection;
	}

	public Section getDataSection() {
		return dataSection;
	}

	public BlockInfo getBlockInfo() {
		return blockInfo;
	}

	/** The map of the modules' data; null until allocated */
	public PlcMemoryLayout getMemoryMap() {
		return memoryMap;
	}

	@Override
	public void place(DataSpec spec, int section) {
		BaseVariable entry = sectionA.section(section).entryFor(spec, null);
		spec.bind(entry);
		dataSpecs.put(spec, entry);
	}

	private static long align(long address) {
		return (address + 3) & ~3L;
	}

	@Override
	public long allocate(long startAddr) {
		long addr = align(startAddr);
		addressSection.start = addr;
		tagSection.start = addr;
		tagSection.entries.clear();
		tagAddresses.clear();
		blockInfo.clear();
		for (AdcTag tag : getContext().getProject().getTags()) {
			if (tag.isStructure() || tag.getTagSystemId().isExternalId()) {
				continue;
			}
			long tagAddr = addr | AddressRequest.getTypeMask(tag.getDataType());
			tagAddresses.put(tag, tagAddr);
			tagSection.entries.put(tag.getTagName(), tagAddr);
			addInitialValue(tag, tagAddr);
			addr = align(addr + Math.max(1, tag.getDataSize()));
		}
		// The tag section takes at least the room the tags need
		tagSection.size = Math.max(tagSection.size, (int) (addr - tagSection.start));
		addr = align(tagSection.start + tagSection.size);

		// A flag starts its entry at 1 or 0; argument words fill an array entry of as many words
		dataSpecs.forEach((spec, entry) -> {
			if (spec.getValue() instanceof Boolean flag) {
				entry.setValue(flag ? 1 : 0);
			} else if (spec.getValue() instanceof int[] args) {
				entry.setCounts(4, args.length);
				entry.setValue(entry instanceof IntArrayVariable ? args : IntStream.of(args).boxed().toList());
			}
		});
		dataSection.start = addr;
		addr = sectionB.layout(sectionA.layout(addr));
		dataSection.size = (int) (addr - dataSection.start);
		dataSection.entries.clear();
		dataSpecs.keySet().forEach(spec -> dataSection.entries.put(spec.getName(), spec.getAddress()));
		memoryMap = new PlcMemoryLayout((Program) getContext(), align(addr));
		addr = memoryMap.getBaseAddress() + memoryMap.getSize();
		addressSection.size = (int) (addr - addressSection.start);
		return addr;
	}

	/**
	 * A tag with an initial value gets a block with the value's words: one byte per element for
	 * bits and bytes, one word otherwise.
	 */
	private void addInitialValue(AdcTag tag, long address) {
		AdcDataType value = tag.getInitValue();
		if (value == null || tag.isStringTag()) {
			return;
		}
		int type = tag.getDataType();
		List<Integer> elements = new ArrayList<>();
		value.apply((element, indexes) -> elements.add(element.intBits()));
		if (elements.isEmpty()) {
			elements.add(value.intBits());
		}
		boolean bytes = TagTypes.isBitType(type) || TagTypes.isByteType(type);
		List<Integer> words = new ArrayList<>();
		if (bytes) {
			for (int i = 0; i < elements.size(); i += 4) {
				int word = 0;
				for (int j = 0; j < 4; ++j) {
					word |= (i + j < elements.size() ? elements.get(i + j) & 0xff : 0) << (24 - 8 * j);
				}
				words.add(word);
			}
		} else {
			words.addAll(elements);
		}
		CompileContext.ContentType contentType = TagTypes.isArrayType(type) ? CompileContext.ContentType.ARRAY
				: bytes ? CompileContext.ContentType.BYTE : CompileContext.ContentType.DWORD;
		blockInfo.addBlock(tag.getTagName(), address & 0x0fffffffL, contentType, words, bytes ? elements.size() : 4 * elements.size());
	}

	/**
	 * A tag's address, or an array element's from its base tag; 0 for what this layout does not
	 * hold.
	 */
	@Override
	public long getAddressOf(AddressRequest node) {
		Long addr = tagAddresses.get(node);
		if (addr != null) {
			return addr;
		}
		if (node instanceof AddressSource source) {
			Map.Entry<? extends AddressSource, Map.Entry<Integer, Integer>> ref = source.getBaseReference();
			Long base = ref.getKey() == node ? null : tagAddresses.get(ref.getKey());
			if (base != null && ref.getKey() instanceof AdcAbstractTag baseTag) {
				return base + (long) ref.getValue().getKey() * baseTag.getElementSize();
			}
		}
		return node instanceof AdcTag tag && memoryMap != null ? memoryMap.getTagAddress(tag) : 0;
	}

	/** The UDI programs' data, and so their parameter frames, start after this layout */
	@Override
	public long getParamTableAddress() {
		return addressSection.start + addressSection.size;
	}

	/** Each tag's address by the tag's system id */
	public Map<String, Integer> getIdStringMap() {
		Map<String, Integer> ids = new LinkedHashMap<>();
		tagAddresses.forEach((tag, addr) -> ids.put(((AdcAbstractTag) tag).getSystemId(), (int) (long) addr));
		return ids;
	}

	/**
	 * The layout that UDI layouts find the main program's addresses in: this one.
	 */
	public ProgramLayout getProgramLayout() {
		return this;
	}

	@Override
	public void printDiagnostics() {
		Section[] sections = { addressSection, tagSection, dataSection };
		for (Section section : sections) {
			section.printLayout();
		}
	}
}
