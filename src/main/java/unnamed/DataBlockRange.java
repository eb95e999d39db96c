/*
 * The block of PLC memory that a module's status data for one function goes to, with the status
 * tags of the project that read it, one after another in the block. Blocks order by size, the
 * largest first, then by place.
 */
package unnamed;

import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.tag.AdcTag;

import java.util.List;
import java.util.stream.Collectors;

public class DataBlockRange extends AddressRange implements Comparable<DataBlockRange> {

	private final List<AdcTag> tags;

	public DataBlockRange(int group, int base, int slot, int size, AdcModule module, List<AdcTag> tags) {
		super(group, base, slot, size);
		this.tags = tags;
	}

	public List<AdcTag> getTags() {
		return tags;
	}

	/** The tags that read the module's status */
	public List<AdcTag> getStatusTags() {
		return tags.stream().filter(t -> TagTypes.isStatusType(t.getDataType())).collect(Collectors.toList());
	}

	@Override
	public int compareTo(DataBlockRange other) {
		int bySize = Integer.compare(other.getSize(), getSize());
		return bySize != 0 ? bySize : getModel().compareTo(other.getModel());
	}
}
