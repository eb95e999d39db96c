/*
 * Base of the analyzers that work on one program of a compile: it holds the program context they
 * report to, and names the model (task or UDI, with its indexes) that the program belongs to.
 */
package unnamed;

import com.renlalio.common.model.ProjectIdentity;

public abstract class BaseProgram {

	protected Program context;

	protected BaseProgram(Program context) {
		this.context = context;
	}

	public abstract boolean isReadOnly();

	public abstract void setModel(ProjectIdentity model, int... indexes);

	public abstract ProjectIdentity getModel();

	public abstract int[] getIndexes();
}
