/*
 * A block of PLC memory that belongs to a module's slot, such as the area its configuration data
 * goes to: the slot's place, the block's size in bytes and, once laid out, its address.
 */
package unnamed;

public class AddressRange {

	private final IoModel model;
	private final int size;
	private long address;

	public AddressRange(int group, int base, int slot, int size) {
		this.model = new IoModel(group, base, slot);
		this.size = size;
	}

	public IoModel getModel() {
		return model;
	}

	public int getSize() {
		return size;
	}

	public long getAddress() {
		return address;
	}

	public void setAddress(long address) {
		this.address = address;
	}
}
