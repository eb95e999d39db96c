/*
 * Base of the layouts that place a compiled program's data in PLC memory, each for the compile
 * context it was made in.
 */
package unnamed;

public abstract class MemoryLayout {

	private final CompileContext context;

	protected MemoryLayout(CompileContext context) {
		this.context = context;
	}

	public CompileContext getContext() {
		return context;
	}
}
