/*
 * Base for high-speed instructions: the constructor reports when the program doesn't allow them,
 * checks the named module, and binds the boolean input to slot 2.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.HsModelIfc.HsModuleNameInstruction;
import com.renlalio.common.model.instruction.InstructionCatalog;
import com.renlalio.common.model.plc.AdcHighSpeedIoModule;
import com.renlalio.common.model.plc.hsio.AdcHsModule;
import unnamed.Diagnostics.ErrorCode;

public abstract class HsInstruction extends AbstractPortInstruction {

	public HsInstruction(Program ctx, String name, AdcInstruction inst, OperandHolder dop) {
		super(ctx, name, inst, dop);
		if(!ctx.isHsoAllowed())
			ctx.report(ErrorCode.HSO_NOT_ALLOWED);
		
		checkModuleSupported(inst);
		
		reserveSlots(1);
		// Boolean input
		bindInput(2, dop, OperandCategory.CAT_BOOLEAN_IN);
	}
	
	protected void checkModuleSupported(AdcInstruction inst) {
		String name = ((HsModuleNameInstruction)inst).getModuleName();
		AdcHsModule m = getContext().getPlc().getHsModule(name);
		// A missing module or a high-speed I/O module passes; any other module type is reported
		// with the instruction's catalog name.
		if(m == null || m instanceof AdcHighSpeedIoModule)
			return;
		getContext().report(ErrorCode.HS_INSTRUCTION_NOT_SUPPORTED, 
				InstructionCatalog.Instruction.getInstruction(inst.getClass()).getName(), name);
	}
}
