/*
 * Base of the function-block calls (counters, timers, set/reset latches). The block instance is a
 * tag of a system structure; its members, found by member name in any case, are the fields that
 * the block's instructions copy the inputs into and read the outputs from.
 */
package unnamed;

import java.lang.constant.Constable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.antlr.v4.runtime.Token;

public abstract class PresetBase extends OperandNode {
	/** The block instance's members by member name. */
	protected Map<String, Expr> presets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	protected PresetBase(ProgramCompiler parser, Token node, Expr preset, List<Expr> params) {
		super(parser, node, params);
		presets.putAll(preset.resolveMembers(node));
	}

	/** Adds to errors when the preset parameter at index is a constant below zero. */
	protected List<String> checkPreset(int index, List<String> errors) {
		Expr p = paramAt(index);
		Constable v = p instanceof ConstantValued cv ? cv.constantValue() : null;
		if (v instanceof Number n && n.doubleValue() < 0) {
			errors.add("preset value cannot be negative");
		}
		return errors;
	}
}
