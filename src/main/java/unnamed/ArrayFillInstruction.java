/*
 * Compiles an array fill call into an AFILL instruction, after checking that the fill value and
 * the array share a data type category.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_AFILL;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.util.List;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ArrayFillInstruction extends ArrayParamNode {

	public ArrayFillInstruction(ProgramCompiler i, TerminalNode op, List<Expr> expr, List<Object> range) {
		super(i, op, expr, range);
		// Set before resolveParams, so the parameters are resolved with dataType already 0.
		dataType = 0;
		resolveParams();
	}
	
	@Override
	public List<String> checkErrors() {
		List<String> e = super.checkErrors();
		TagDataType d0 = TagDataType.getEnum(paramAt(0).getDataType());
		// The array's deepest unit type is compared, so a multi-dimensional array is judged by its
		// element type.
		TagDataType d1 = TagDataType.getEnum(paramAt(1).getDataType()).getElementType();
		if(d0.getCategory() != d1.getCategory())
			e.add("incompatible data types between input and array parameters");
		return e;
	}

	@Override
	public Expr emitInstruction(Expr context) {
		setInstruction(AdcInst_AFILL::new);
		// Operand order is fixed: scan string, true operand, value, array, two ranked operands
		// from the array, params 2 and 3, two unused slots, then param 6.
		compiler.addInstruction(new Instruction2(compiler, "AFILL", Stream.of(
			new ScanStringElement(compiler, this, 1, 32),
			trueOperand(),
			paramOrEmpty(0),
			paramOrEmpty(1),
			rankedParamOrEmpty(1, 4),
			rankedParamOrEmpty(1, 5),
			paramOrEmpty(2),
			paramOrEmpty(3),
			unusedOperand(),
			unusedOperand(),
			paramOrEmpty(6)
		).toList()));
		return context;
	}
}
