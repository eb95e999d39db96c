/*
 * Builds a table of numbered variables named by a prefix plus a running index, and reuses the same
 * variable whenever a caller asks again with the same key. It then lays the variables out one
 * after another from a base address and can serialise their bytes. It can also fold enabled
 * entries that hold equal values into one. Subclasses supply createEntry. The usual order of calls
 * is entryFor/addEntry, then optionally mergeDuplicates, then layout, then collectBytes or dump.
 * The list, the name map and the key map are kept in step by addEntry and mergeDuplicates.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

public abstract class Ranged extends LayoutBase {

	/**
	 * Creation order. It decides the addresses layout hands out and the order in which
	 * collectBytes emits bytes.
	 */
	private LinkedList<BaseVariable> entries = new LinkedList<>();
	private HashMap<String, BaseVariable> entriesByName = new HashMap<>();
	private int nextIndex = 1;
	/**
	 * When nonzero, this caps how many entries layout, collectBytes and dump handle. At zero, all
	 * entries count.
	 */
	private int fixedCount = 0;
	private String prefix = null;
	private int reserved = 0;
	private Object defaultValue;
	/**
	 * Caller key to entry, so a repeated request with the same key returns the same variable
	 * instead of a new one.
	 */
	private HashMap<String, BaseVariable> entriesByKey = new HashMap<>();
	
	public Ranged(CompileContext context, String prefix) {
		this(context, prefix, null);
	}

	public Ranged(CompileContext context, String prefix, Object defaultValue) {
		super(context);
		this.prefix = prefix;
		this.defaultValue = defaultValue;
	}
	
	abstract BaseVariable createEntry(String varName, DataSpec spec);
	
	public BaseVariable entryFor(DataSpec spec, String key) {
		// A count of -1 means setCounts is never called for this entry.
		return addEntry(-1, 1, spec, key);
	}
	
	/**
	 * A new name is made only on a key miss. For example, with prefix "X" and nextIndex 1 the name
	 * is "X1" and nextIndex becomes 2. If that name already exists, which happens after
	 * resetCounters, the existing entry is reused rather than created. A null key is never stored,
	 * so each such call consumes a fresh index.
	 */
	public BaseVariable addEntry(int count, int step, DataSpec spec, String key) {
		BaseVariable e = entriesByKey.get(key);
		if (e == null) {
			String varName = prefix + nextIndex;
			++nextIndex;
			e = entriesByName.get(varName);
			if (e == null) {
				e = createEntry(varName, spec);
				// A count of zero or less leaves the entry's counts as createEntry set them.
				if (count > 0) {
					e.setCounts(count, step);
				}
				if (defaultValue != null) {
					e.setValue(defaultValue);
				}
				entries.add(e);
				entriesByName.put(e.getName(), e);
			}
			if (key != null) {
				entriesByKey.put(key, e);
			}
		}
		return e;
	}
	
	/**
	 * Only the naming is rewound; entries and both maps remain. Later addEntry calls with unknown
	 * keys therefore pick up X1, X2 and so on by name again.
	 */
	public void resetCounters() {
		nextIndex = 1;
	}
	
	protected int entryCount() {
		int result = fixedCount;
		if (result == 0) {
			result = entries.size();
		}
		return result;
	}
	
	/**
	 * Entries are packed contiguously. For example, starting at 100 with sizes 4 and 2 gives
	 * addresses 100 and 104, and the method returns 106, the first free address.
	 */
	public long layout(long address) {
		int entriesToLayout = entryCount();
		setBaseAddress(address);
		for (int i = 0; i < entriesToLayout; i++) {
			BaseVariable e = entry(i);
			e.setAddress(address);
			address += e.getDataSize();
		}
		return address;
	}

	protected BaseVariable entry(int i) {
		return entries.get(i);
	}

	
	/**
	 * This sums every entry, even when fixedCount limits what layout places.
	 */
	public int getSize() {
		return entries.stream().mapToInt(v -> v.getDataSize()).sum(); 
	}
	
	public long addressOf(BaseVariable e) {
		return e.getAddress();
	}

	/**
	 * The result is empty when the table has no default value. Otherwise entries are emitted in
	 * list order.
	 */
	public Collection<Byte> collectBytes() {
		Vector<Byte> bytes = new Vector<>();
		if (defaultValue != null) {
			int entriesToWrite = fixedCount == 0 ? entries.size() : fixedCount;
			for (int i = 0; i < entriesToWrite; i++) {
				bytes.addAll(entries.get(i).toBytes());
			}
		}
		return bytes;
	}
	
	/**
	 * The first enabled entry for each value becomes the primary, because the toMap merge keeps v1
	 * and the list streams in order. Later enabled duplicates are bound to that primary and
	 * dropped from the list and the name map. They stay in the key map, so a lookup by key still
	 * returns the bound entry. Disabled entries are never touched.
	 */
	public void mergeDuplicates() {
		if (defaultValue == null) {
			return;
		}
		Map<Object, BaseVariable> primary = entries.stream()
				.filter(e -> e.isEnabled())
				.collect(Collectors.toMap(e -> e.getValue(), e -> e, (v1,v2) -> v1));
		Iterator<BaseVariable> iter = entries.iterator();
		while (iter.hasNext()) {
			BaseVariable e = iter.next();
			if (!e.isEnabled()) {
				continue;
			}
			BaseVariable primaryEntry = primary.get(e.getValue());
			if (e != primaryEntry) {
				entriesByName.remove(e.getName());
				e.bindTo(primaryEntry);
				iter.remove();
			}
		}
	}
	
	/**
	 * A linear scan that returns the first key mapped to this exact instance, or null if none is.
	 */
	private String keyOf(BaseVariable e) {
		for (String key : entriesByKey.keySet()) {
			if (entriesByKey.get(key) == e) {
				return key;
			}
		}
		return null;
	}

	@Override
	public Class<BaseVariable> entryType() {
		return BaseVariable.class;
	}
	
	/**
	 * Prints one line per entry: the address in hex, the name with its key in parentheses when it
	 * has one, and the data size.
	 */
	public void dump() {
		int count = entryCount();
		for (int i = 0; i < count; i++) {
			BaseVariable e = entry(i);
			String varName = e.getName();
			String key = keyOf(e);
			if (key != null) {
				varName = e.getName() + "(" + key + ")";
			}
			System.out.println("0x" + ByteWriter.toHex(e.getAddress()) + "\t" + varName + "\t" + e.getDataSize());
		}
	}

	@Override
	public long getBlockAddress(AddressRequest block) {
		// The cast requires the block to be a BaseVariable.
		return addressOf((BaseVariable)block);
	}

}
