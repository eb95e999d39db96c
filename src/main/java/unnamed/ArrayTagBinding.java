/*
 * An operand on an element of an array tag. Its own code, placed before the instruction that uses
 * it, works out the element's address from the array and the index operands, with the task number
 * and line that it was compiled at. After an instruction that writes the element, an
 * ArrayTagReference to it follows.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcConstTag;

import java.util.Vector;

public class ArrayTagBinding extends ValueOperand {

	private final AdcArrayTag tag;
	private final int taskNum;
	private final int line;
	private final boolean allowRefs;
	private OperandHolder source;

	/**
	 * @param allowRefs true when the operand may stand for the whole array by its address
	 */
	public ArrayTagBinding(CompileContext context, AdcArrayTag tag, int taskNum, int line, boolean allowRefs) {
		super(context, tag);
		this.tag = tag;
		this.taskNum = taskNum;
		this.line = line;
		this.allowRefs = allowRefs;
	}

	/** Places the address computation among the components before the instruction */
	public void bindPrimary(CompileContext context, OperandHolder src, Vector<AbstractOperandBinding> primary) {
		source = src;
		primary.add(this);
	}

	/** Places a reference to the written element among the components after the instruction */
	public void bindSecondary(CompileContext context, OperandHolder src, Vector<AbstractOperandBinding> secondary) {
		secondary.add(new ArrayTagReference(context, this));
	}

	public AdcArrayTag getArrayTag() {
		return tag;
	}

	/**
	 * An element picked by variable indexes is found through the computed address; the whole array
	 * is found at its own.
	 */
	@Override
	public int getAddressMode() {
		return (allowRefs || tag.hasConstIndex()) ? 0 : INDIRECT;
	}

	/** The whole array's address when the operand may stand for it, else the element's */
	@Override
	public long getAddress() {
		return getResolver().getAddressOf(allowRefs ? tag.getBaseTag() : tag);
	}

	/** The address word of an index: a constant's value, a tag's address */
	private long indexWord(AdcAbstractTag index) {
		return (index instanceof AdcConstTag c) ? c.getIntValue()
			: getResolver().getAddressOf(index);
	}

	/** The words of the address computation: condition, array, task, line, count and indexes */
	private long[] words() {
		AdcAbstractTag[] indexes = tag.getIndexes();
		long[] w = new long[6 + indexes.length];
		w[0] = getContext().getInstructionSet().codeOf("AIDX");
		w[1] = (source == null) ? 0 : source.getAddress();
		w[2] = getResolver().getAddressOf(tag.getBaseTag());
		w[3] = taskNum;
		w[4] = line;
		w[5] = indexes.length;
		for (int i = 0; i < indexes.length; i++) {
			w[6 + i] = indexWord(indexes[i]);
		}
		return w;
	}

	@Override
	public int getSize() {
		return 6 + tag.getIndexes().length;
	}

	@Override
	public void emit(ByteWriter out) {
		for (long w : words()) {
			out.writeInt((int)w);
		}
	}

	@Override
	public String toString() {
		return "AIDX " + tag.getTagName();
	}
}
