/*
 * Describes a block of memory whose initial content the byte code carries after the code: the
 * block's content type, its address, its length in bytes and the offset of its content words in
 * the code, which relocate sets once the code is laid out.
 */
package unnamed;

public class DataBlock extends AbstractOperandBinding {

	private final CompileContext.ContentType type;
	private final long base;
	private final int length;
	private int contentOffset = -1;

	public DataBlock(Program program, CompileContext.ContentType type, long base, int length) {
		super(program, "DBLK");
		this.type = type;
		this.base = base;
		this.length = length;
	}

	public void relocate(int offset) {
		contentOffset = offset;
	}

	/** The words of the block's content */
	public int getFinalSize() {
		return (length + 3) / 4;
	}

	@Override
	public int getSize() {
		return 4;
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInts(type.ordinal(), (int) base, length, contentOffset);
	}

	@Override
	public String toString() {
		return String.format("%s %s 0x%08X %d @%d", getName(), type, base, length, contentOffset);
	}
}
