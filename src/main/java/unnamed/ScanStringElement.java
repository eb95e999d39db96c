/*
 * Reads a substring scan as one string operand. It takes the data type from the scanned expression
 * and pos and len from the caller, and fixes the second parameter at 1.
 */
package unnamed;

public class ScanStringElement extends Expr {
	private StringOperand operand;

	public ScanStringElement(ProgramCompiler compiler, Expr e, int pos, int len) {
		super(compiler);
		Expr.TypeInfo info = e.getTypeInfo();
		operand = new StringOperand(compiler.getSettings(), info.getDataType(), pos, "SCANSTR");
		operand.setParameter(len, 1);	// パラメータ2にはハードコードで1を指定
		dataType = 113;
	}

	@Override
	public int getOperandCount() {
		return 1;
	}

	@Override
	public int[] collectAddresses(CompileContext context) {
		return new int[] { (int)operand.getAddress() };
	}

	@Override
	public String toString() {
		return operand.toString();
	}
}
