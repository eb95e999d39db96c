/*
 * An operand on one element of a variable array: it stands for the element alone, never for the
 * whole array.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcArrayTag;

public class ArrayElementBinding extends ArrayTagBinding {

	public ArrayElementBinding(CompileContext context, AdcArrayTag tag, int taskNum, int line) {
		super(context, tag, taskNum, line, false);
	}
}
