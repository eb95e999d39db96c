/*
 * The default value of a called program's parameter, kept in the main program's data: its entry
 * starts with the words of the parameter's initial value, and the parameter link copies it from
 * there into the parameter of each call that leaves the parameter unassigned.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcDataType;

import java.util.ArrayList;
import java.util.List;

public class SpecialComponent {

	/** The section of the data area that holds arrays of words */
	private static final int VALUE_SECTION = 16;

	private final DataSpec value;

	public SpecialComponent(Program program, AdcAbstractTag tag) {
		value = new DataSpec(program.getMain().getDataArea(), VALUE_SECTION);
		AdcDataType init = tag.getInitValue();
		List<Integer> words = new ArrayList<>();
		init.apply((element, indexes) -> words.add(element.intBits()));
		if (words.isEmpty()) {
			words.add(init.intBits());
		}
		value.setArguments(words.stream().mapToInt(Integer::intValue).toArray());
	}

	/** The address the default value is kept at */
	public Long getSourceAddress() {
		return value.getAddress();
	}
}
