/*
 * Compiles the TON and TOF timers like the pulse timer: a CPY copies the enable input and the
 * preset time into the IN and PT fields of the timer structure, then the timer instruction, named
 * after the structure, reads IN, PT, Q and ET. It returns the node itself, not a receiver.
 */
package unnamed;

import com.renlalio.common.model.structures.PDSDefinitions;

import java.util.List;

import org.antlr.v4.runtime.Token;

public class TimerBlock extends PresetBase {
	private PDSDefinitions.PDS type;

	/**
	 * @param on true - TON, false - TOF
	 */
	public TimerBlock(ProgramCompiler parser, Token node, Expr preset, List<Expr> params, boolean on) {
		super(parser, node, preset, params);
		type = on ? PDSDefinitions.PDS.TON : PDSDefinitions.PDS.TOF;
		parser.reportLoopDiagnostic(node, preset.getName());
	}

	@Override
	public List<String> validate() {
		return checkPreset(1, super.validate());
	}

	@Override
	public Expr emit(Expr left) {
		Expr in = presets.get(type.getMemberName(0)),
			pt = presets.get(type.getMemberName(1)),
			q = presets.get(type.getMemberName(2)),
			et = presets.get(type.getMemberName(3));
		List<Expr> params = resolveParams();
		compiler.addInstruction(new Instruction2(compiler, "CPY", List.of(
			new ConstantElement(compiler, 32),
			trueOperand(),
			zeroOperand(),
			new ConstantElement(compiler, 2),
			params.get(0),
			in,
			params.get(1),
			pt)));
		compiler.addInstruction(new Instruction2(compiler, type.name(), List.of(
			new ScanStringElement(compiler, this, 1, 32),
			in,
			zeroOperand(),
			zeroOperand(),
			q,
			pt,
			et)));
		return this;
	}
}
