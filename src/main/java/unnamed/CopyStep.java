/*
 * Copies one array into another for a CPY instruction, element by element, as many elements as
 * the shorter array holds. Index tags of either side and count tags, when given, follow as
 * further inputs; a status operand, when given, is written. Slot 1 holds the byte length of the
 * slots after the code, slot 2 the condition and slot 3 the copy type.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.util.stream.Stream;

public class CopyStep extends AbstractPortInstruction implements InstructionNode {

	public CopyStep(CompileContext ctx, AdcInstruction inst, OperandHolder dop, AdcAbstractTag src, AdcAbstractTag dst,
			AdcAbstractTag[] srcIndexes, AdcAbstractTag[] dstIndexes, AdcAbstractTag[] counts,
			AdcDataOperand status, boolean statusRequired, int copyType) {
		super(ctx, "CPYA", inst, dop);

		bindInput(2, dop, OperandCategory.CAT_BOOLEAN_IN);
		setConstant(3, copyType);
		bindTagInput(4, src, OperandCategory.CAT_COMBO_IN);
		bindTagOutput(5, dst, OperandCategory.CAT_COMBO_OUT);
		setConstant(6, Math.min(src.getElementCount(), dst.getElementCount()));
		bindOutput(7, status, OperandCategory.CAT_NUMBER_OUT, statusRequired);

		int[] slot = { 8 };
		Stream.of(srcIndexes, dstIndexes, counts).flatMap(Stream::of)
			.forEach(t -> bindTagInput(slot[0]++, t, OperandCategory.CAT_NUMBER_IN));

		setConstant(1, 4 * getExtraSize());
	}
}
