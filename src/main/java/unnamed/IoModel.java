/*
 * The place of a module's I/O data: the group, base and slot of the module and, for I/O data, its
 * kind. Places order by group, base, slot and then kind, a place without a kind first, so a map
 * keyed by them lists a slot's data together.
 */
package unnamed;

import java.util.Comparator;
import java.util.Objects;

public class IoModel implements Comparable<IoModel> {

	/** The kinds of I/O data: discrete and analog inputs and outputs */
	public enum Kind {
		DI, DO, AI, AO
	}

	private static final Comparator<IoModel> ORDER = Comparator.comparingInt(IoModel::getGroup)
			.thenComparingInt(IoModel::getBase).thenComparingInt(IoModel::getSlot)
			.thenComparing(IoModel::getKind, Comparator.nullsFirst(Comparator.naturalOrder()));

	private final int group;
	private final int base;
	private final int slot;
	private final Kind kind;

	/** The place of a slot as a whole, such as of its configuration or status data */
	public IoModel(int group, int base, int slot) {
		this(group, base, slot, null);
	}

	public IoModel(int group, int base, int slot, Kind kind) {
		this.group = group;
		this.base = base;
		this.slot = slot;
		this.kind = kind;
	}

	public int getGroup() {
		return group;
	}

	public int getBase() {
		return base;
	}

	public int getSlot() {
		return slot;
	}

	/** Null for the place of a slot as a whole */
	public Kind getKind() {
		return kind;
	}

	@Override
	public int compareTo(IoModel other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IoModel other && compareTo(other) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(group, base, slot, kind);
	}
}
