/*
 * An instruction compiled from a ladder instruction: numbered slots, each holding a value or an
 * operand, written one word per slot after the instruction's code, which fills slot 0. Operands
 * are bound by their category as inputs or outputs; a required operand that is missing reports
 * NULL_TAG and leaves its slot empty. The nodes the instruction expands into follow it.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseInstruction extends AbstractOperandBinding implements InstructionNode {

	private AdcInstruction instruction;

	/** Slot contents: a Long value or an OperandHolder; null for an empty slot */
	private final List<Object> slots = new ArrayList<>();

	public BaseInstruction(CompileContext context, String name, AdcInstruction instruction) {
		super(context, name);
		this.instruction = instruction;
		reserveSlots(0);
	}

	public BaseInstruction(CompileContext context, String name, int taskType, String taskName) {
		super(context, name, taskType, taskName);
		reserveSlots(0);
	}

	public AdcInstruction getInstruction() {
		return instruction;
	}

	/** Makes slots up to index n exist, empty */
	protected void reserveSlots(int n) {
		while (slots.size() <= n) {
			slots.add(null);
		}
	}

	private void setSlot(int index, Object content) {
		reserveSlots(index);
		slots.set(index, content);
	}

	public void setValue(int index, long value) {
		setSlot(index, value);
	}

	public void setConstant(int index, long value) {
		setValue(index, value);
	}

	public void setOperand(int index, OperandHolder operand, OperandCategory category) {
		setSlot(index, operand);
	}

	public OperandHolder getOperand(int index) {
		Object content = (index < slots.size()) ? slots.get(index) : null;
		return (content instanceof OperandHolder) ? (OperandHolder)content : null;
	}

	/**
	 * Binds an operand holder; one without a tag, such as a condition flag, is its own operand.
	 */
	protected void bindInput(int index, OperandHolder operand, OperandCategory category) {
		setOperand(index, (operand == null) ? bindDataOperand(null, category.getAction())
				: (operand.getTag() == null) ? operand : bindOperand(operand, category.getAction()), category);
	}

	/** Binds an operand that may be missing: it leaves the slot empty */
	protected void bindOperandAt(int index, AdcDataOperand operand, OperandCategory category) {
		setOperand(index, (operand == null) ? null : bindDataOperand(operand, category.getAction()), category);
	}

	/**
	 * Binds an operand that is required or not; a missing required one reports NULL_TAG.
	 */
	protected void bindInputWith(int index, AdcDataOperand operand, OperandCategory category, boolean required) {
		setOperand(index, bindDataOperandWith(operand, category.getAction(), !required), category);
	}

	protected void bindOutput(int index, AdcDataOperand operand, OperandCategory category, boolean required) {
		bindInputWith(index, operand, category, required);
	}

	protected void bindTagInput(int index, AdcAbstractTag tag, OperandCategory category) {
		setOperand(index, bindTag(tag, category.getAction(), true, false, false), category);
	}

	protected void bindTagOutput(int index, AdcAbstractTag tag, OperandCategory category) {
		bindTagInput(index, tag, category);
	}

	/** The nodes this instruction expands into, which run after it */
	protected void addInstructions(List<InstructionNode> nodes) {
		for (InstructionNode node : nodes) {
			addSecondaryChild((AbstractOperandBinding)node);
		}
	}

	/** The slots after slot 0, which the instruction's code takes */
	@Override
	protected int getExtraSize() {
		return slots.size() - 1;
	}

	@Override
	public int getSize() {
		return getTotalSize() + 1 + getExtraSize();
	}

	private int slotWord(int index) {
		Object content = slots.get(index);
		if (content instanceof OperandHolder) {
			return (int)((OperandHolder)content).getAddress();
		}
		return (content == null) ? 0 : (int)(long)(Long)content;
	}

	@Override
	public void emit(ByteWriter out) {
		writePrimary(out);
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		for (int i = 1; i < slots.size(); i++) {
			out.writeInt(slotWord(i));
		}
		writeSecondary(out);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(getName());
		for (int i = 1; i < slots.size(); i++) {
			Object content = slots.get(i);
			s.append(i == 1 ? " " : ", ").append(content == null ? "-" : content.toString());
		}
		return s.toString();
	}
}
