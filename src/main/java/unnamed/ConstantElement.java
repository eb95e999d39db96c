/*
 * Holds an integer that instructions use directly as an operand word, for example COMP mode
 * numbers and DxNy input counts; constantValue boxes it as an Integer.
 */
package unnamed;

import java.lang.constant.Constable;

public class ConstantElement extends Expr implements ConstantValued {
	private int value;

	public ConstantElement(ProgramCompiler compiler, int value) {
		super(compiler);
		this.value = value;
		dataType = 43;
	}

	@Override
	public int getOperandCount() {
		return 1;
	}

	@Override
	public Constable constantValue() {
		return value;
	}

	@Override
	public int[] collectAddresses(CompileContext context) {
		return new int[] { value };
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
