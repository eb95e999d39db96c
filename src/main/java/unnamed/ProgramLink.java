/*
 * Moves data between a program and a program it calls. A link writes its code and a list of copies,
 * each the destination address, the source address and the number of 4-byte words. A call is
 * wrapped in links: before it the parameters and the caller's instance data go into the called
 * program, after it the parameters come back; the two links between the programs themselves mark
 * where control passes into the called program and back, and copy nothing. A parameter link of a
 * laid-out program copies the default values of the called programs' parameters into place.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.ParamTag;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ProgramLink extends AbstractOperandBinding {

	/** Destination address to source address and word count, made when the layout is known */
	private final Supplier<Map<Long, Map.Entry<Long, Integer>>> copies;
	private Map<Long, Map.Entry<Long, Integer>> resolved;

	/** Copies the parameter values that the jump instruction assigns into the called program */
	public ProgramLink(Program ctx, SubtaskInstruction call, AdcJumpInstruction ci, OperandHolder dop) {
		this(ctx, "LINK", () -> parameterCopies(ctx, call, ci, false));
		setDefaultOperand(dop);
	}

	/** Copies the parameter values back out of the called program */
	public ProgramLink(Program ctx, AdcJumpInstruction ci, SubtaskInstruction call, OperandHolder dop) {
		this(ctx, "LINK", () -> parameterCopies(ctx, call, ci, true));
		setDefaultOperand(dop);
	}

	/** Copies the caller's instance data of the call into the called program */
	public ProgramLink(Program ctx, SubtaskInstruction call, ParseResult callee, OperandHolder op) {
		this(ctx, "LINK", () -> instanceCopies(((ParseResult) ctx).mapFor(call), callee.getMemoryMap()));
		setDefaultOperand(op);
	}

	/** Where control passes from one program into the other */
	public ProgramLink(Program from, Program to, SubtaskInstruction call, OperandHolder op) {
		this(from, "LINK", Collections::emptyMap);
		setDefaultOperand(op);
	}

	/** The parameter link of a laid-out program; it joins the program's link table */
	public ProgramLink(Program ctx, Map<Long, Map.Entry<Long, Integer>> copies, List<ProgramLink> linkTable) {
		this(ctx, "PLINK", () -> copies);
		linkTable.add(this);
	}

	private ProgramLink(Program ctx, String name, Supplier<Map<Long, Map.Entry<Long, Integer>>> copies) {
		super(ctx, name);
		this.copies = copies;
	}

	private static Map<Long, Map.Entry<Long, Integer>> parameterCopies(Program ctx, SubtaskInstruction call,
			AdcJumpInstruction ci, boolean out) {
		Map<Long, Map.Entry<Long, Integer>> rv = new TreeMap<>();
		UdiInstance callee = ((ParseResult) ctx).mapFor(call);
		for (Map.Entry<ParamTag, AdcAbstractTag> e : ci.getExpandedAssignments().entrySet()) {
			long param = callee.getAddressOf(e.getKey());
			long value = call.getParamValue(e.getKey());
			int words = Math.max(1, (e.getKey().getDataSize() + 3) / 4);
			if (out) {
				rv.put(value, Map.entry(param, words));
			} else {
				rv.put(param, Map.entry(value, words));
			}
		}
		return rv;
	}

	/** The caller's instance data goes to the places the called program works on */
	private static Map<Long, Map.Entry<Long, Integer>> instanceCopies(UdiInstance instance, UdiInstance callee) {
		Map<Long, Map.Entry<Long, Integer>> rv = new TreeMap<>();
		instance.collectAddressMap(callee).forEach((local, remote) -> rv.put(remote.getKey(), Map.entry(local, remote.getValue())));
		return rv;
	}

	private Map<Long, Map.Entry<Long, Integer>> getCopies() {
		if (resolved == null) {
			resolved = copies.get();
		}
		return resolved;
	}

	@Override
	public int getSize() {
		return 2 + 3 * getCopies().size();
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		out.writeInt(getCopies().size());
		getCopies().forEach((dst, src) -> out.writeInts((int) (long) dst, (int) (long) src.getKey(), src.getValue()));
	}

	@Override
	public String toString() {
		return getName() + " " + getCopies().entrySet().stream()
				.map(e -> String.format("0x%08X <- 0x%08X x%d", e.getKey(), e.getValue().getKey(), e.getValue().getValue()))
				.collect(Collectors.joining(", "));
	}
}
