/*
 * The state that compiling one program module works in: the project and module, the task being
 * compiled (type, name, number), the op index and default operand that new components take, the
 * source position that messages point at, the messages themselves, the components made so far and
 * the force entries of forced tags. Program builds on it with the whole program; the layouts that
 * addresses come from are the program's own.
 */
package unnamed;

import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.tag.AdcAbstractTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unnamed.Diagnostics.ErrorCode;
import unnamed.Diagnostics.ErrorLevel;

public abstract class CompileContext {

	/**
	 * The bytes of data a target's tags may take: the CPU's tag memory when the project has read
	 * it, else all that an address can reach (28 bits); 0 without a target.
	 */
	public static int getMaxDataSize(AdcProject target) {
		if (target == null) {
			return 0;
		}
		com.renlalio.common.model.project.AdcRuntimeEditMemMap sizes = target.getUserAccountList().getRtMemSizes();
		return sizes != null && sizes.getTagMemSize() > 0 ? sizes.getTagMemSize() : 0x10000000;
	}

	/** The kinds of content that the data sections lay out in areas of their own */
	public enum ContentType {
		DWORD,
		ARRAY,
		BYTE;

		/** The item that describes the content of this type at base, length bytes long */
		public DataBlock createBlock(Program program, long base, int length) {
			return new DataBlock(program, this, base, length);
		}
	}

	/**
	 * A component that goes with a forced tag. The first component that writes the tag takes it
	 * among its secondary children and marks it used.
	 */
	public static class TagEntry {
		private final AdcAbstractTag forceTag;
		private final AbstractOperandBinding component;
		private boolean used;

		public TagEntry(AdcAbstractTag forceTag, AbstractOperandBinding component) {
			this.forceTag = forceTag;
			this.component = component;
		}

		public AdcAbstractTag getForceTag() {
			return forceTag;
		}

		public AbstractOperandBinding getComponent() {
			return component;
		}

		public void setUsed(boolean used) {
			this.used = used;
		}

		public boolean isUsed() {
			return used;
		}
	}

	/** The source, row and column being compiled; messages made now point there */
	public static class Positions {
		private ProgramSource source;
		private int row = -1;
		private int column = -1;

		public void setPosition(ProgramSource source, int row, int column) {
			this.source = source;
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		/** {row, column}, or null before any position is set */
		public int[] getPosition() {
			return row < 0 ? null : new int[] { row, column };
		}
	}

	private final AdcProject project;
	private final AssignmentTarget programModule;

	private int taskType;
	private String taskName;
	private int taskNumber = -1;
	private int opIndex = -1;
	private OperandHolder defaultOperand;

	private final Positions positions = new Positions();
	private final List<Diagnostics> errors = new ArrayList<>();
	private final List<AbstractOperandBinding> components = new ArrayList<>();
	private final Map<AdcAbstractTag, Vector<TagEntry>> forceEntries = new HashMap<>();
	private final InstructionSet instructionSet = new InstructionSet();
	private DataSpec trueFlag, falseFlag;

	/**
	 * @param project       the project compiled
	 * @param programModule the module whose program is compiled: the project itself or a UDI
	 */
	protected CompileContext(AdcProject project, AssignmentTarget programModule) {
		this.project = project;
		this.programModule = programModule;
	}

	public AdcProject getProject() {
		return project;
	}

	public AdcPlc getPlc() {
		return project.getPlcConfig();
	}

	public AssignmentTarget getProgramModule() {
		return programModule;
	}

	/** The tags that the compiled module can name */
	public TagDictionary getTagDictionary() {
		return programModule.getActiveTagDictionary();
	}

	public TagDictionary getTags() {
		return getTagDictionary();
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public int getTaskId() {
		return taskNumber;
	}

	public void setTaskNumber(int taskNumber) {
		this.taskNumber = taskNumber;
	}

	/** The op index that components made from now on take */
	public int getOpIndex() {
		return opIndex;
	}

	public void setOpIndex(int opIndex) {
		this.opIndex = opIndex;
	}

	/** The operand that components made from now on use when no tag is given */
	public OperandHolder getDefaultOperand() {
		return defaultOperand;
	}

	public void setDefaultOperand(OperandHolder defaultOperand) {
		this.defaultOperand = defaultOperand;
	}

	public Positions getPositions() {
		return positions;
	}

	/** The row (rung or line) being compiled */
	public int getRungNumber() {
		return positions.getRow();
	}

	/**
	 * High-speed instructions run in the scan of a main or init task; an immediate task (type 2)
	 * cannot hold them.
	 */
	public boolean isHsoAllowed() {
		return taskType != 2;
	}

	/**
	 * Constants are referenced in the data area rather than written into the instruction, except in
	 * a callable unit, whose data moves with each call.
	 */
	public boolean allowsConstRefs() {
		return !programModule.isCallableUnit();
	}

	/**
	 * Reports a tag that the compiled module's dictionary does not hold.
	 *
	 * @param report false to check without reporting
	 * @return true when the tag is known
	 */
	public boolean checkTag(AdcAbstractTag t, boolean report) {
		AdcAbstractTag base = t.getBaseTag();
		boolean known = getTagDictionary().getTag(base.getDisplayTagName()) == base;
		if (!known && report) {
			report(ErrorCode.UNDEFINED_TAG, t.getTagName());
		}
		return known;
	}

	/** Hands a newly made component to this context */
	public void addComponent(AbstractOperandBinding component) {
		components.add(component);
	}

	public List<AbstractOperandBinding> getComponents() {
		return components;
	}

	/** The force entries of a tag, or null when it is not forced */
	public Vector<TagEntry> getForceEntries(AdcAbstractTag t) {
		return forceEntries.get(t);
	}

	/** Records an error at the current position */
	public void report(ErrorCode code, Object... args) {
		report(new Diagnostics(this, code, ErrorLevel.error, args));
	}

	public void report(Diagnostics diagnostic) {
		errors.add(diagnostic);
	}

	public void logError(ErrorCode code, Object... args) {
		report(code, args);
	}

	public void reportError(ErrorCode code, Object... args) {
		report(code, args);
	}

	public List<Diagnostics> getErrorList() {
		return errors;
	}

	/** The codes of the instructions used, one set for a program and all the programs it calls */
	public InstructionSet getInstructionSet() {
		CompileContext parent = getParent();
		return (parent != null) ? parent.getInstructionSet() : instructionSet;
	}

	/** The flags that stand for the constants TRUE and FALSE, one of each per context */
	public DataSpec getTrueFlag() {
		return trueFlag != null ? trueFlag : (trueFlag = new DataSpec(this, 2, true));
	}

	public DataSpec getFalseFlag() {
		return falseFlag != null ? falseFlag : (falseFlag = new DataSpec(this, 2, false));
	}

	/** The layout that tags are validated and placed by before they are bound */
	public AddressLayout getTagResolver() {
		return getLayout();
	}

	public MemoryLayout getMemoryLayout() {
		return getLayout();
	}

	/** The layout that the compiled module's data is placed in */
	public abstract AddressLayout getLayout();

	/** The main program's context, for a program it calls; null for the main program */
	public abstract CompileContext getParent();

	/**
	 * Whether a UDI call passes each parameter by its address in a frame, rather than copying the
	 * instance's data in and out as one block
	 */
	public abstract boolean isInlineMode();

	/** The address that the layouts give a source, 0 when none has one */
	public abstract long resolveAddress(AddressSource source);

	/** The area that the compiler's own data entries (DataSpec) are placed in */
	public abstract DataSpec.Area getDataArea();
}
