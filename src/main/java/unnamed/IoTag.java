/*
 * The I/O data of one kind (discrete or analog inputs or outputs) of a module's slot, as it lies
 * in PLC memory: one element per point, each holding the value of the project's I/O tag bound to
 * that point. Its size is given when it is made or set from its points, or else comes from the
 * tags it holds. I/O data orders by place.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcTag;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class IoTag implements Comparable<IoTag> {

	private final IoModel model;
	private int size;
	private final int elementSize;
	private final List<AdcTag> tags = new ArrayList<>();
	private long address;

	/**
	 * size is the byte size, 0 to take it from the tags; elementSize the bytes of one point's
	 * element.
	 */
	public IoTag(int group, int base, int slot, IoModel.Kind kind, int size, int elementSize) {
		this.model = new IoModel(group, base, slot, kind);
		this.size = size;
		this.elementSize = elementSize;
	}

	public IoModel getModel() {
		return model;
	}

	public IoModel.Kind getKind() {
		return model.getKind();
	}

	public int getAddress() {
		return (int) address;
	}

	public void setAddress(long address) {
		this.address = address;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getElementSize() {
		return elementSize;
	}

	/** The tags bound to the points, in point order */
	public List<AdcTag> getTags() {
		return tags;
	}

	public void addTag(AdcTag tag) {
		tags.add(tag);
	}

	/** The tags among its own that read status */
	public List<AdcTag> getStatusTags() {
		return tags.stream().filter(t -> TagTypes.isStatusType(t.getDataType())).collect(Collectors.toList());
	}

	/** The bytes the data takes: the given size, or one element per tag */
	public int getByteSize() {
		return size > 0 ? size : tags.size() * elementSize;
	}

	/** The number of elements; the byte size for data without elements */
	public int getCount() {
		return elementSize > 0 ? getByteSize() / elementSize : getByteSize();
	}

	/** Where the data starts, for the module table */
	public int getOffset() {
		return getAddress();
	}

	/** The bytes of the data, for the module table */
	public int getLength() {
		return getByteSize();
	}

	@Override
	public int compareTo(IoTag other) {
		return model.compareTo(other.model);
	}
}
