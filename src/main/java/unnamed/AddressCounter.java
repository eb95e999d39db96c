/*
 * The first words of a laid-out program: where the code starts, and the offsets at which the main
 * and the immediate code start, which the PLC runs from.
 */
package unnamed;

public class AddressCounter extends AbstractOperandBinding {

	private int start;
	private int offsetA;
	private int offsetB;

	public AddressCounter(Program program) {
		super(program, "ADDR");
	}

	public void setStart(int start) {
		this.start = start;
	}

	/** The offset of the main code */
	public void setOffsetA(int offsetA) {
		this.offsetA = offsetA;
	}

	/** The offset of the immediate code */
	public void setOffsetB(int offsetB) {
		this.offsetB = offsetB;
	}

	@Override
	public int getSize() {
		return 3;
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInts(start, offsetA, offsetB);
	}

	@Override
	public String toString() {
		return getName() + " " + start + " " + offsetA + " " + offsetB;
	}
}
