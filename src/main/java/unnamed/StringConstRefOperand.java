/*
 * A text constant kept in the data area and referenced by its address.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcConstTag;

public class StringConstRefOperand extends ValueOperand {

	public StringConstRefOperand(CompileContext context, AdcConstTag tag) {
		super(context, tag);
	}
}
