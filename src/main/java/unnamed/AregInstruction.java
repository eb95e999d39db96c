/*
 * Builds the AREG port instruction. It looks up the motion output module by name for the command
 * id and binds status outputs and correction settings to fixed slots. When the encoder is the
 * primary master, it also checks encoder feedback on the master axis.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_AREG;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.HsNamedModuleDictionaryIfc;
import com.renlalio.common.model.plc.amc.AdcAmcAxisSetup;
import com.renlalio.common.model.plc.amc.AdcAmcModule;
import unnamed.Diagnostics.ErrorCode;

public class AregInstruction extends HsInstruction {

	public AregInstruction(Program ctx, AdcInstruction inst, OperandHolder dop) {
		super(ctx, "AREG", inst, dop);
		AdcInst_AREG areg = (AdcInst_AREG)inst;
		
		// Module command id
		AdcPlc plc = getContext().getPlc();
		String mn = areg.getModuleName();
		HsNamedModuleDictionaryIfc m = plc.getMotionOutputModule(mn);
		// A missing module is reported and slot 3 is left unset, while the remaining slots are
		// still bound.
		if(m != null)
			setConstant(3, m.getCmdId());
		else
			ctx.report(ErrorCode.MOTION_MODULE_NOT_FOUND, mn);
		
		// Status outputs
		bindOutput(4, areg.getInProgressBit(), OperandCategory.CAT_BOOLEAN_OUT, false);
		bindOutput(5, areg.getCompleteBit(), OperandCategory.CAT_BOOLEAN_OUT, false);
		bindOutput(6, areg.getMoveStatus(), OperandCategory.CAT_NUMBER_OUT, false);
		
		// Config
		setConstant(7, areg.getEncoderAsPrimaryMasterOpt() ? 1 : 0);
		setConstant(8, areg.getMasterAxisId());
		setConstant(9, areg.getCorrectionAxisId());
		bindInputWith(10, areg.getCorrectionAxisRatio(), OperandCategory.CAT_NUMBER_IN, true);
		// A feeder axis id is written only when the feeder option is on; otherwise slot 11 holds 0
		// and the flag on the feeder ratio input at slot 12 is false.
		int fa = areg.getUseFeederAxisOpt() ? areg.getFeederAxisId() : 0;
		setConstant(11, fa);
		bindInputWith(12, areg.getFeederAxisRatio(), OperandCategory.CAT_NUMBER_IN, fa != 0);
		setConstant(13, areg.getPrimaryInput());
		setConstant(14, areg.getSecondaryInput());
		bindInputWith(15, areg.getTargetOffset(), OperandCategory.CAT_NUMBER_IN, true);
		bindInputWith(16, areg.getCorrectionDistance(), OperandCategory.CAT_NUMBER_IN, true);
		bindInputWith(17, areg.getCorrectionMaxVelocity(), OperandCategory.CAT_NUMBER_IN, true);
		bindInputWith(18, areg.getCorrectionRampRate(), OperandCategory.CAT_NUMBER_IN, true);
		bindInputWith(19, areg.getMasterCycle(), OperandCategory.CAT_NUMBER_IN, false);
		
		bindOutput(20, areg.getLastCorrection(), OperandCategory.CAT_NUMBER_OUT, false);
		
		// The module found above is taken as an AMC module here, and the master axis setup is read
		// by the axis id written to slot 8.
		if(areg.getEncoderAsPrimaryMasterOpt() && m != null) {
			AdcAmcModule ma = (AdcAmcModule)m;
			AdcAmcAxisSetup s = ma.getAxesSetup().get(areg.getMasterAxisId());
			if(!s.getEnableEncoderOpt())
				ctx.report(ErrorCode.AMC_AXIS_NOT_CONFIG_ENC_FB, s.getAxisName());
		}
	}

	/**
	 * Left empty so the high-speed module check run by the base constructor does nothing for AREG.
	 */
	@Override
	protected void checkModuleSupported(AdcInstruction inst) {}
}
