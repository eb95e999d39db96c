/*
 * The place of a called program's variable in the parameter frame of one call, when calls pass
 * their parameters by frames (inline mode): the variable is used by an instruction (scope) at an
 * operand offset, and each such place takes room of the variable's size in the frames that follow
 * the main program's data. Its address carries the 0x7 mask of a frame address.
 */
package unnamed;

import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.tag.AdcAbstractTag;

public class IndexedItem extends OperandHolder {

	private final SymbolNameContainer scope;
	private final int index;
	private final SubtaskInstruction call;
	private final AddressSource source;
	/** Where the place starts, counted from the start of the parameter frames */
	private final long offset;

	public IndexedItem(CompileContext ctx, SymbolNameContainer scope, int index, SubtaskInstruction call, AddressSource source) {
		super(ctx, source.getName());
		this.scope = scope;
		this.index = index;
		this.call = call;
		this.source = source;
		this.offset = ((Program) ctx).getMain().reserveFrameSpace(Math.max(4, (source.getDataSize() + 3) & ~3));
	}

	@Override
	public AdcAbstractTag getTag() {
		return source instanceof AdcAbstractTag t ? t : null;
	}

	@Override
	public long getAddress() {
		long base = ((Program) getContext()).getMain().getLayout().getParamTableAddress();
		return ((base + offset) & 0x0fffffffL) | 0x70000000L;
	}

	@Override
	public long getEndAddress() {
		return getAddress() + Math.max(4, (source.getDataSize() + 3) & ~3);
	}

	@Override
	public AddressRequest getSource() {
		return source;
	}

	@Override
	public String toString() {
		return call.getSubtaskName() + "." + source.getName() + " @" + scope + "[" + index + "]";
	}
}
