/*
 * Base of the layouts that place entries in PLC memory from a base address on: the data sections,
 * their tables of variables and the parameter table of a UDI. Starts and the entries of word
 * sections lie on 4-byte boundaries. A layout answers the address of the requests of its entry
 * type; 0 means it holds no address for the request.
 */
package unnamed;

public abstract class LayoutBase extends MemoryLayout implements AddressResolver<AddressRequest> {

	/** The boundary that starts and word entries are aligned to, in bytes */
	private static final int ALIGNMENT = 4;

	private long baseAddress;

	protected LayoutBase(CompileContext context) {
		super(context);
	}

	/** The address rounded up to the next 4-byte boundary; 0x101 gives 0x104 */
	public long alignAddress(long address) {
		return (address + ALIGNMENT - 1) & -ALIGNMENT;
	}

	/** An offset rounded up to the next 4-byte boundary */
	public int align(int offset) {
		return (offset + ALIGNMENT - 1) & -ALIGNMENT;
	}

	/** Starts the layout at the aligned address and returns that start */
	public long markStart(long startAddr) {
		setBaseAddress(alignAddress(startAddr));
		return getBaseAddress();
	}

	public long getBaseAddress() {
		return baseAddress;
	}

	public void setBaseAddress(long baseAddress) {
		this.baseAddress = baseAddress;
	}

	/**
	 * Places the layout's entries from the aligned start on and returns the first free address
	 * after them.
	 */
	public long allocate(long startAddr) {
		return layout(markStart(startAddr));
	}

	/** Places the entries from address on and returns the first free address; a layout without entries places none */
	public long layout(long address) {
		return address;
	}

	/** The kind of request that this layout gives addresses to */
	public Class<? extends AddressRequest> entryType() {
		return AddressRequest.class;
	}

	@Override
	public Class<? extends AddressRequest> getBlockType() {
		return entryType();
	}

	/** The address that this layout gave block, 0 when it holds none */
	public long getBlockAddress(AddressRequest block) {
		return 0;
	}

	@Override
	public long getAddressOf(AddressRequest node) {
		return getBlockAddress(node);
	}
}
