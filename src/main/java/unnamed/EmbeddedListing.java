/*
 * An instruction set up in the editor and placed in structured text as a UDI instance; it is
 * bound and written like the embedded call of a task.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

public class EmbeddedListing extends EmbeddedLadder {

	public EmbeddedListing(CompileContext context, AdcInstruction instruction, InstructionSet instructionSet) {
		super(context, instruction, instructionSet);
	}
}
