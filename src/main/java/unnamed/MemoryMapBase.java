/*
 * Base of the maps of the PLC memory that the modules' data takes, from a start address on. A map
 * takes in the project's tags that read that data (validateTags) and gives each the address of its
 * element: within the I/O data of its kind at its module's slot, one element per tag in point
 * order, or within the slot's status block, the tags one after another; 0 for a tag that the map
 * holds no place for. Addresses are marked by the kind of value held, as in the data layouts.
 * Blocks start on 4-byte boundaries.
 */
package unnamed;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcTag;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class MemoryMapBase implements AddressResolver<AddressRequest> {

	private static final int ALIGNMENT = 4;

	private final Program program;
	private long startAddress;
	private int size;
	/** The tags the map holds, in the order taken in */
	private final Set<AdcTag> tags = new LinkedHashSet<>();
	private final Set<AdcTag> statusTags = new HashSet<>();

	protected MemoryMapBase(Program program) {
		this.program = program;
	}

	public Program getProgram() {
		return program;
	}

	public AdcProject getProject() {
		return program.getProject();
	}

	protected void setStartAddress(long startAddress) {
		this.startAddress = startAddress;
	}

	public long getBaseAddress() {
		return startAddress;
	}

	/** The bytes the map takes from its start address on */
	public int getSize() {
		return size;
	}

	protected void setSize(int size) {
		this.size = size;
	}

	/** The address rounded up to the next 4-byte boundary; 0x101 gives 0x104 */
	protected long alignUp(long address) {
		return (address + ALIGNMENT - 1) & -ALIGNMENT;
	}

	/** A byte count rounded up to whole 4-byte words */
	protected int roundUp(int size) {
		return (size + ALIGNMENT - 1) & -ALIGNMENT;
	}

	/** Takes the tags into the map; each must be of the map's tag class */
	protected void validateTags(List<AdcTag> list) {
		list.stream().map(getTagClass()::cast).forEach(tags::add);
	}

	/** Takes the tags into the map as tags that read a module's status */
	protected void validateStatusTags(List<AdcTag> list) {
		validateTags(list);
		statusTags.addAll(list);
	}

	/** The I/O data at a slot, of each kind it has */
	public abstract List<IoTag> getTagsAt(int group, int base, int slot);

	/** The status block of a slot, null when it has none */
	public abstract DataBlockRange getStatusArea(int group, int base, int slot);

	public abstract Class<AdcTag> getTagClass();

	/**
	 * The address of a tag the map holds, at its I/O address's slot (the head slot of base 1 lies
	 * on base 0, where the map places it); 0 for any other source.
	 */
	public long addressOf(AddressSource source) {
		if (!(source instanceof AdcTag tag) || !tags.contains(tag)) {
			return 0;
		}
		ModuleLocation loc = tag.getIOAddressObj().getModuleLocation();
		if (loc == null) {
			return 0;
		}
		int base = loc.getSlot() == 0 && loc.getBase() == 1 ? 0 : loc.getBase();
		long address = 0;
		for (IoTag ioTag : getTagsAt(loc.getGroup(), base, loc.getSlot())) {
			int index = ioTag.getTags().indexOf(tag);
			if (index >= 0) {
				address = ioTag.getAddress() + (long) index * ioTag.getElementSize();
			}
		}
		DataBlockRange status = getStatusArea(loc.getGroup(), base, loc.getSlot());
		if (address == 0 && status != null && status.getTags().contains(tag)) {
			address = status.getAddress();
			for (AdcTag t : status.getTags().subList(0, status.getTags().indexOf(tag))) {
				address += t.getDataSize();
			}
		}
		return address == 0 ? 0 : address | AddressRequest.getTypeMask(tag.getDataType());
	}

	public abstract long resolveAddress(AddressRequest request);

	@Override
	public long getAddressOf(AddressRequest node) {
		return resolveAddress(node);
	}

	@Override
	public Class<? extends AddressRequest> getBlockType() {
		return getTagClass();
	}

	/** Prints each tag the map holds with its address, a status tag marked as such */
	public void dumpIoTags() {
		for (AdcTag tag : tags) {
			System.out.println("0x" + ByteWriter.toHex(addressOf(tag)) + '\t' + tag.getTagName()
					+ (statusTags.contains(tag) ? "\t(status)" : ""));
		}
	}
}
