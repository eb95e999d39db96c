/*
 * A constant jump index. As a jump target it stands for the op index it holds.
 */
package unnamed;

public class ConstantOperand implements TagRef {

	private int value;

	public void setConstValue(int value) {
		this.value = value;
	}

	@Override
	public int getOpIndex() {
		return value;
	}
}
