/*
 * Owns thirteen Ranged sections keyed by numeric id and groups them into three content areas
 * through the Section enum. layout walks the areas in enum order, aligns each area's start, places
 * its sections consecutively and records each area's start and byte length. getContents gathers
 * each area's bytes in the same section order and packs them into 32-bit big-endian words.
 * mergeDuplicates touches only sections 2, 0 and 1.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Function;

public class SectionLayout extends LayoutBase {

	/**
	 * A TreeMap, so values() runs in ascending id order. That order drives resetCounters,
	 * addressOf and the starting list in dump.
	 */
	private TreeMap<Integer, Ranged> sections = new TreeMap<>();
	/**
	 * Passed to every section except 17 and 18, and gates getContents.
	 */
	private boolean withContent;
	/**
	 * Filled by layout and empty until layout has run.
	 */
	private Map<CompileContext.ContentType, Map.Entry<Long, Integer>> contentRanges = new HashMap<>();

	public SectionLayout(CompileContext context, String varAlias) {
		this(context, varAlias, false);
	}
	
	public SectionLayout(CompileContext context, String varAlias, boolean withContent) {
		super(context);
		this.withContent = withContent;
		sections.put(2, new HeaderSection(context, varAlias, withContent));
		sections.put(11, new FlagSection(context, varAlias, withContent));
		sections.put(0, new ZeroSection(context, varAlias, withContent));
		sections.put(9, new TimerSection(context, varAlias, withContent));
		sections.put(1, new PointSection(context, varAlias, withContent));
		sections.put(10, new NameSection(context, varAlias, withContent));
		sections.put(4, new LongSection(context, varAlias, withContent));
		sections.put(3, new SdMemoryArea((Program) context, varAlias, withContent));
		sections.put(16, new ArrayTable(context, varAlias, withContent));
		sections.put(17, new CommandGroup(context, varAlias));
		sections.put(8, new ByteSection(context, varAlias, withContent));
		sections.put(12, new BitSection(context, varAlias, withContent));
		sections.put(18, new InputRegisterGroup(context, varAlias));
	}
	
	public Ranged section(int i) {
		return sections.get(i);
	}
	
	public void resetCounters() {
		for (Ranged section : sections.values()) {
			section.resetCounters();
		}
	}
	
	/**
	 * Each area gets an aligned start. Its range length is the end minus that start, cast to int.
	 * For example, an area aligned to 0x100 that ends at 0x140 records (0x100, 64).
	 */
	public long layout(long address) {
		for (Section section : Section.values()) {
			address = alignAddress(address);
			long offset = address;
			for (Integer id : section.types) {
				Ranged s = sections.get(id);
				address = s.layout(address);
			}
			contentRanges.put(section.contentType, new AbstractMap.SimpleEntry<Long, Integer>(offset, (int)(address - offset)));
		}
		return address;
	}
	
	/**
	 * Every section's addressOf returns e.getAddress(), so this yields that address when it is
	 * positive and 0 otherwise.
	 */
	public long addressOf(BaseVariable e) {
		return sections.values().stream()
			.mapToLong(s -> s.addressOf(e))
			.filter(addr -> addr > 0)
			.findFirst()
			.orElse(0L);
	}
	
	public Map<CompileContext.ContentType, Map.Entry<Long, Integer>> getContentRanges() {
		return contentRanges;
	}
	
	/**
	 * Returns an empty map when withContent is false. Areas whose sections yield no bytes are left
	 * out.
	 */
	public Map<CompileContext.ContentType, List<Integer>> getContents() {
		Map<CompileContext.ContentType, List<Integer>> result = new HashMap<>();
		if (withContent) {
			for (Section section : Section.values()) {
				Vector<Byte> bytes = new Vector<Byte>();
				for (Integer id : section.types) {
					Ranged range = sections.get(id);
					bytes.addAll(range.collectBytes());
				}
				if (!bytes.isEmpty()) {
					Vector<Integer> words = new Vector<Integer>();
					packBytes(words, bytes);
					result.put(section.contentType, words);
				}
			}
		}
		return result;
	}
	
	/**
	 * Packs four bytes per int, with the first byte most significant. A trailing partial word is
	 * zero-filled at the low end: 0x12, 0x34, 0x56 gives 0x12345600. The masks strip sign
	 * extension from negative bytes. The first byte needs none, because shifting by 24 pushes
	 * those bits out.
	 */
	public static Vector<Integer> packBytes(Vector<Integer> ints, Vector<Byte> bytes) {
		final int size  = bytes.size();
		int i = 0;
		while (i < size) {
			int value = 0;
			if (i < size) {
				value = bytes.get(i++) << 24;
			}
			if (i < size) {
				value |= (bytes.get(i++) << 16) & 0xff0000;
			}
			if (i < size) {
				value |= (bytes.get(i++) << 8) & 0xff00;
			}
			if (i < size) {
				value |= (bytes.get(i++) & 0xff);
			}
			ints.add(value);
		}
		return ints;
	}

	public void mergeDuplicates() {
		sections.get(2).mergeDuplicates();
		sections.get(0).mergeDuplicates();
		sections.get(1).mergeDuplicates();
	}

	@Override
	public Class<BaseVariable> entryType() {
		return BaseVariable.class;
	}
	
	public void dump() {
		List<Ranged> sortedSections = new ArrayList<Ranged>(sections.values());
		// Sorts by the first entry's address masked to its low 28 bits. Sections of size 0 sort as
		// 0.
		Function<Ranged, Integer> addrFunc = s -> s.getSize() > 0 ? (int)(s.entry(0).getAddress() & 0xfffffff) : 0;
 		Collections.sort(sortedSections, (o1,o2) -> addrFunc.apply(o1) - addrFunc.apply(o2));
		for (Ranged r : sortedSections) {
			r.dump();
		}
	}

	@Override
	public long getBlockAddress(AddressRequest block) {
		return addressOf((BaseVariable) block);
	}
	
	/**
	 * Constant order is layout order. The id order inside each constant is the placement order
	 * within that area.
	 */
	private enum Section {
		DWORD(CompileContext.ContentType.DWORD, 0, 9, 1, 10, 4, 3, 17, 18),
		ARRAY(CompileContext.ContentType.ARRAY, 16),
		BYTE(CompileContext.ContentType.BYTE, 2, 11, 8, 12);
		
		private CompileContext.ContentType contentType;
		private Integer[] types;
		Section(CompileContext.ContentType contentType, Integer...types) {
			this.contentType = contentType;
			this.types = types;
		}
	}

}
