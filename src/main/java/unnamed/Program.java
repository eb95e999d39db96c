/*
 * A whole program being compiled: the project's tasks (the main program) or a UDI definition's
 * program called from another program. It adds to the compile state the transfer it is built for,
 * its memory layout, the calls that link programs (each UDI program knows its callers, so a
 * recursive or too deep call can be refused), the flags the segments compile with, the
 * total data size, and the changes to the project that the compile makes, which finishCompile
 * carries out as one undoable edit each. A UDI program reports its messages to the main program,
 * so all messages of one compile collect there.
 */
package unnamed;

import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.structures.PDSDefinitions;
import com.renlalio.common.model.system.transfer.TransferMode;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public abstract class Program extends CompileContext {

	/**
	 * A change to the project that a compile makes; redo makes it and undo takes it back.
	 */
	public abstract static class ChangeAction {
		private final Program program;

		public ChangeAction(Program program) {
			this.program = program;
		}

		public abstract void undo();

		public abstract void redo();
	}

	/**
	 * The state of the ladder compiler within one program: the op index that the next compiled
	 * instruction takes. reset starts the next program afresh.
	 */
	public static class RllContext {
		private int nextOpIndex;

		public int nextOpIndex() {
			return nextOpIndex++;
		}

		public void reset() {
			nextOpIndex = 0;
		}
	}

	/** The program that called this one first; null for the main program */
	private final Program parent;
	/** Every program that calls this one */
	private final List<Program> callers = new ArrayList<>();
	private final TransferMode transferMode;
	private final AdcCpuModule.Revision cpuRevision;
	/** Shared by the main program and all it calls */
	private final AtomicInteger callCounter;
	private final AddressLayout layout;
	private final RllContext rllContext = new RllContext();
	private final List<ChangeAction> actions = new ArrayList<>();
	private final ModuleErrorLog errorLog = new ModuleErrorLog();
	private boolean startFlag;
	private boolean warnOnly;
	private boolean requireJump;
	private long totalSize;
	private SegmentContext segment;
	private long frameSpace;
	private final List<ProgramLink> linkTable = new ArrayList<>();
	/** The default values of the parameters of a called program */
	private final Map<AdcAbstractTag, SpecialComponent> defaults = new HashMap<>();
	private HeaderBlock headerBlock;
	private AbstractOperandBinding counterBlock;
	private AbstractOperandBinding timerBlock;

	/** The instruction buffers that the PLC keeps for FIFO and LIFO instructions */
	private static final int MAX_INST_BUFFERS = 64;

	/**
	 * The main program of a project that is not built for a transfer, as for sizing its data.
	 */
	protected Program(AdcProject project) {
		this(project, null, null);
	}

	/**
	 * The main program of a project built for the given transfer and CPU revision; a null revision
	 * is the revision of the project's own CPU.
	 */
	protected Program(AdcProject project, TransferMode transferMode, AdcCpuModule.Revision cpuRevision) {
		super(project, project);
		this.parent = null;
		this.transferMode = transferMode;
		this.cpuRevision = cpuRevision;
		this.callCounter = new AtomicInteger();
		this.layout = new LayoutHolder(this);
	}

	/**
	 * The program of a UDI definition (module) that caller calls, or a copy of caller for its own
	 * module.
	 */
	protected Program(Program caller, AssignmentTarget module) {
		super(caller.getProject(), module);
		this.parent = caller;
		this.transferMode = caller.transferMode;
		this.cpuRevision = caller.cpuRevision;
		this.callCounter = caller.callCounter;
		callers.add(caller);
		// A copy of the main program (whose module is not called) keeps a layout like the main's
		this.layout = module.isCallableUnit() ? new UdiLayout(this) : new LayoutHolder(this);
		// The offsets of the layout's own data (a UDI's parameters) are fixed before it compiles
		this.layout.assignAddresses();
		// A string's default is no words, as a main program's string gets no initial value block
		if (module.isCallableUnit()) {
			module.getDefaultableTags().stream().filter(tag -> tag.getInitValue() != null && !tag.isStringTag())
					.forEach(tag -> defaults.put(tag, new SpecialComponent(this, tag)));
		}
	}

	/**
	 * A copy that compiles into state of its own, for a tentative compile.
	 */
	public abstract Program createCopy();

	/**
	 * The string operands that the scan instructions of this program and of every program it calls
	 * need; owner is the call that the callee's strings are made for.
	 */
	public abstract List<StringOperand> collectInstructions(Owner owner, List<SubtaskInstruction> callStack);

	/**
	 * The source that a ladder program compiled here came from.
	 */
	abstract ProgramSource findSource(AdcRllProgram program);

	/** A UDI program's messages go to the main program */
	@Override
	public void report(Diagnostics diagnostic) {
		if (parent != null) {
			getMain().report(diagnostic);
		} else {
			super.report(diagnostic);
		}
	}

	/** A UDI program's messages are read at the main program, where they go */
	@Override
	public List<Diagnostics> getErrorList() {
		return parent != null ? getMain().getErrorList() : super.getErrorList();
	}

	public Program getMain() {
		return parent == null ? this : parent.getMain();
	}

	/** The main program that this program is called from; null for the main program */
	@Override
	public Program getParent() {
		return parent == null ? null : getMain();
	}

	/**
	 * Records that caller calls this program too.
	 */
	public void linkTo(Program caller) {
		if (!callers.contains(caller)) {
			callers.add(caller);
		}
	}

	/**
	 * True when this program calls itself, directly or through the programs it calls.
	 */
	public boolean isRecursive() {
		Set<Program> seen = new HashSet<>();
		List<Program> pending = new ArrayList<>(callers);
		while (!pending.isEmpty()) {
			Program p = pending.remove(pending.size() - 1);
			if (p == this) {
				return true;
			}
			if (seen.add(p)) {
				pending.addAll(p.callers);
			}
		}
		return false;
	}

	/**
	 * How deeply this program's longest call chain from the main program nests it: 0 for the main
	 * program, 1 for a program it calls, and so on. A recursive link is not followed twice.
	 */
	public int getDepth() {
		return depth(new HashSet<>());
	}

	private int depth(Set<Program> seen) {
		if (!seen.add(this)) {
			return 0;
		}
		int depth = 0;
		for (Program caller : callers) {
			depth = Math.max(depth, caller.depth(seen) + 1);
		}
		seen.remove(this);
		return depth;
	}

	/**
	 * This program and every program it calls, directly or not, each once.
	 */
	public List<Program> getProgramsCalled() {
		List<Program> programs = new ArrayList<>(List.of(this));
		for (int i = 0; i < programs.size(); ++i) {
			programs.get(i).streamCalls().map(SubtaskInstruction::getCallee)
					.filter(p -> p != null && !programs.contains(p)).forEach(programs::add);
		}
		return programs;
	}

	/** The calls of other programs compiled in this program */
	private Stream<SubtaskInstruction> streamCalls() {
		return getComponents().stream().filter(c -> c instanceof SubtaskInstruction).map(c -> (SubtaskInstruction) c);
	}

	/**
	 * True when this program calls no other program.
	 */
	public boolean isLeaf() {
		return streamCalls().findAny().isEmpty();
	}

	/**
	 * A program that calls itself stands only for the refused call: it has no layout of its own,
	 * and its calls are not followed.
	 */
	public boolean isPlaceholder() {
		return isRecursive();
	}

	public AtomicInteger getCallCounter() {
		return callCounter;
	}

	/**
	 * The context that the string operands of this program's scans are made in: the main
	 * program's, whose data holds them.
	 */
	public CompileContext getContextSource() {
		return getMain();
	}

	public TransferMode getTransferMode() {
		return transferMode;
	}

	@Override
	public AddressLayout getLayout() {
		return layout;
	}

	public RllContext getRllContext() {
		return rllContext;
	}

	/**
	 * Starts a compile: every symbol of the project counts as unused until the layouts keep it.
	 */
	public void setup() {
		getProject().resetSymbolsUsed();
	}

	/**
	 * A compile is buildable into byte code when it reported no message.
	 */
	public boolean isBuildable() {
		return getErrorList().isEmpty();
	}

	/**
	 * Records a change that the compile of the action's program makes; it is carried out when the
	 * compile of the main program finishes.
	 */
	public void addAction(ChangeAction action) {
		action.program.getMain().actions.add(action);
	}

	/**
	 * Ends a compile: the changes it made to the project are done, each as one undoable edit.
	 */
	public void finishCompile() {
		actions.forEach(action -> UndoManager.addActionEdit(action::redo, action::undo));
		actions.clear();
	}

	public boolean getStartFlag() {
		return startFlag;
	}

	public void copyStartFlag(boolean startFlag) {
		this.startFlag = startFlag;
	}

	/** Whether problems of the segments compiled now are only warned about */
	public boolean getEndFlag() {
		return warnOnly;
	}

	public void setWarnOnly(boolean warnOnly) {
		this.warnOnly = warnOnly;
	}

	/** Whether the segments compiled now must end in a jump */
	public boolean getOptionFlag() {
		return requireJump;
	}

	public void setRequireJump(boolean requireJump) {
		this.requireJump = requireJump;
	}

	/**
	 * Sets the end address of all data of the program and the programs it calls.
	 */
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	/** The bytes of data from the module's start address to the end of all data */
	public long getDataSize() {
		return totalSize - getProgramModule().getStartAddress();
	}

	/**
	 * An address holds its location in 28 bits, so the data ends before 0x10000000.
	 */
	public long getMaxDataSize() {
		return 0x10000000L - getProgramModule().getStartAddress();
	}

	/** The instruction buffers (of FIFO and LIFO instructions) that the PLC has */
	public int getMaxInstBuffers() {
		return MAX_INST_BUFFERS;
	}

	/** 1 when the project keeps retentive tags over a power loss, 0 otherwise */
	public int getRetentiveMode() {
		return getProject().getSizeOfRetentiveTags() > 0 ? 1 : 0;
	}

	/**
	 * Places this program's own data from the module's start address on and returns the address
	 * after it, where the data of the programs it calls begins.
	 */
	public long getInitialDataSize() {
		return layout.allocate(getProgramModule().getStartAddress());
	}

	/** The modules whose configuration the compile found fault with */
	public ModuleErrorLog getErrorLog() {
		return errorLog;
	}

	public SectionLayout getSectionA() {
		return ((LayoutHolder) getMain().getLayout()).getSectionA();
	}

	public SectionLayout getSectionB() {
		return ((LayoutHolder) getMain().getLayout()).getSectionB();
	}

	public LayoutHolder.BlockInfo getBlockInfo() {
		return ((LayoutHolder) getMain().getLayout()).getBlockInfo();
	}

	@Override
	public boolean isInlineMode() {
		return transferMode != null && transferMode.shouldComputeAddresses();
	}

	/** A program's data entries go into its layout, or the main program's when that holds none */
	@Override
	public DataSpec.Area getDataArea() {
		return layout instanceof DataSpec.Area area ? area : getMain().getDataArea();
	}

	@Override
	public long resolveAddress(AddressSource source) {
		return layout.getAddressOf(source);
	}

	/**
	 * The entry that a main segment starts with and that its closing jump goes back to.
	 */
	public TaskBuffer getMainEntry() {
		TaskBuffer entry = new BufferImpl();
		entry.addItem(this, new FlowInstruction(this));
		return entry;
	}

	/**
	 * Opens the segment that the components compiled from now on belong to; null ends the
	 * segment compiled so far.
	 */
	public void addPrimaryChild(SegmentContext segment) {
		this.segment = segment;
	}

	/**
	 * Takes room of the given bytes in the parameter frames of the calls, which follow the main
	 * program's data, and returns where it starts within them.
	 */
	public long reserveFrameSpace(int bytes) {
		long offset = frameSpace;
		frameSpace += bytes;
		return offset;
	}

	public List<ProgramLink> getLinkTable() {
		return linkTable;
	}

	/**
	 * The data holding the default value of one of this program's parameters, or null when the
	 * parameter has no default value.
	 */
	public SpecialComponent getTagOf(AdcAbstractTag tag) {
		return defaults.get(tag);
	}

	/**
	 * The item that lists the counters (tables of function block instances) the PLC updates.
	 */
	public AbstractOperandBinding getCounterBlock() {
		return counterBlock == null ? counterBlock = new InstanceTable(this, "CNTBLK",
				PDSDefinitions.PDS.CTU, PDSDefinitions.PDS.CTD, PDSDefinitions.PDS.CTUD) : counterBlock;
	}

	public int getCounterBlockSize() {
		return getCounterBlock().getSize();
	}

	public AbstractOperandBinding getTimerBlock() {
		return timerBlock == null ? timerBlock = new InstanceTable(this, "TMRBLK",
				PDSDefinitions.PDS.TON, PDSDefinitions.PDS.TOF, PDSDefinitions.PDS.TP) : timerBlock;
	}

	public int getTimerBlockSize() {
		return getTimerBlock().getSize();
	}

	public HeaderBlock getHeaderBlock() {
		return headerBlock == null ? headerBlock = new HeaderBlock(this) : headerBlock;
	}

	/**
	 * The header of a laid-out program: the data size, the retentive mode and the retentive
	 * backup method that the PLC starts the program with.
	 */
	public static class HeaderBlock {
		private final AbstractOperandBinding words;

		HeaderBlock(Program program) {
			words = new AbstractOperandBinding(program, "HEADER") {
				@Override
				public int getSize() {
					return 3;
				}

				@Override
				public void emit(ByteWriter out) {
					out.writeInts((int) program.getDataSize(), program.getRetentiveMode(),
							program.getProject().getRetentiveBackupMethod());
				}

				@Override
				public String toString() {
					return getName();
				}
			};
		}

		/** The item holding the header's words */
		public AbstractOperandBinding getHeaderWordCount() {
			return words;
		}

		/** The room the header takes in the code */
		public int getHeaderByteCount() {
			return words.getSize();
		}
	}

	/**
	 * Lists the addresses of the project's tags that are instances of the given function blocks.
	 */
	private static class InstanceTable extends AbstractOperandBinding {
		private final List<AdcAbstractTag> instances;

		InstanceTable(Program program, String name, PDSDefinitions.PDS... kinds) {
			super(program, name);
			instances = program.getProject().getTags().stream()
					.filter(tag -> tag.isStructure() && Stream.of(kinds)
							.anyMatch(kind -> kind.name().equalsIgnoreCase(tag.getStructureTypeName())))
					.map(tag -> (AdcAbstractTag) tag)
					.toList();
		}

		@Override
		public int getSize() {
			return 2 + instances.size();
		}

		@Override
		public void emit(ByteWriter out) {
			out.writeInt(getContext().getInstructionSet().codeOf(getName()));
			out.writeInt(instances.size());
			instances.forEach(tag -> out.writeInt((int) getContext().resolveAddress(tag)));
		}

		@Override
		public String toString() {
			return getName() + " " + instances.size();
		}
	}

	/** Prints the program's module, data size and its limit */
	public void printDiagnostics() {
		System.out.printf("%s\tdata 0x%X of 0x%X bytes\n", getProgramModule().getName(), getDataSize(), getMaxDataSize());
	}
}
