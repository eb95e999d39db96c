/*
 * The instructions that a compiled program uses, each under a code. A name's code is its position
 * in the order in which the program first used the names, so equal names share one code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class InstructionSet {
	private List<String> names = new ArrayList<>();

	public int codeOf(String name) {
		int code = names.indexOf(name);
		if (code < 0) {
			names.add(name);
			code = names.size() - 1;
		}
		return code;
	}
}
