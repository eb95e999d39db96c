/*
 * A request for one data entry in a section of a memory area, such as a flag, a work value or a
 * command: the section id says which kind of entry. The area places the request when it is made,
 * the entry may start with a flag value or a list of argument words, and once the area is laid
 * out the request's address is the address its entry got.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

public class DataSpec extends OperandHolder {

	/** A memory area whose sections hold the entries that data requests ask for. */
	public interface Area {
		CompileContext getContext();

		/** Takes spec into the section with the given id. */
		void place(DataSpec spec, int section);
	}

	private int section;
	private Object value;
	private long address;
	/** The section entry that holds this request's data, when a section layout placed it */
	private BaseVariable entry;

	public DataSpec(Area area, int section) {
		super(area.getContext(), "DS" + section);
		this.section = section;
		area.place(this, section);
	}

	/**
	 * A request in a section of a section layout, such as a UDI's data region: the section makes
	 * it an entry of its own, whose address is the request's address once the layout is laid out.
	 */
	public DataSpec(SectionLayout layout, int section) {
		super(layout.getContext(), "DS" + section);
		this.section = section;
		bind(layout.section(section).entryFor(this, null));
	}

	/** Takes entry, such as the one that equal entries are merged into, as this request's entry */
	public void bind(BaseVariable entry) {
		this.entry = entry;
	}

	/** A request in the context's data area whose entry starts with the given flag value. */
	public DataSpec(CompileContext context, int section, boolean value) {
		this(context.getDataArea(), section);
		this.value = value;
	}

	/** The entry's starting value: a Boolean, an int[] of argument words, or null. */
	public Object getValue() {
		return value;
	}

	public void setArguments(int[] arguments) {
		value = arguments;
	}

	public void setAddress(long address) {
		this.address = address;
	}

	@Override
	public AdcAbstractTag getTag() {
		return null;
	}

	@Override
	public long getAddress() {
		return entry != null ? entry.getAddress() : address;
	}
}
