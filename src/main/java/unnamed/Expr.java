/*
 * Base of every compile node that ProgramCompiler builds from the parse tree: literals, tag
 * references, operators, calls and statement blocks. A node knows its data type number, and
 * emitting it (bind, emit and their per-family names) appends the instructions that compute its
 * value to the compiler's list and returns the node that holds the value. The instruction list
 * position at creation time makes a node a jump label: getBinding is the first instruction
 * emitted after the node was made, or null while nothing follows it yet.
 * Several names stand for one step, because the node families were written under them: bind
 * (the compiler), emit (operand nodes), encode, emitInstruction and finish (logic and compare
 * elements) each hand on to the next, and a node overrides the one its family uses. Likewise
 * collectErrors, getErrors, validate and checkErrors for a node's error list.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.antlr.v4.runtime.Token;

/** コンパイル要素の基底. */
public abstract class Expr implements ExprType, Cloneable {
	/** Type information that string operands take from the node they scan. */
	public interface TypeInfo {
		int getDataType();
	}

	protected ProgramCompiler compiler;
	protected int dataType;	// データ型番号 (0: 値なし)
	/**
	 * Position in the instruction list where this node's instructions begin: the list size when
	 * the node was made, lowered to that of the parts it was built from. Not the array rank, which
	 * getRank gives.
	 */
	int rank;
	String structureName;	// 構造体型名
	private int position = -1;	// ソース上の文字位置
	private int offset;	// 同一位置の要素の通し番号
	private boolean emitted;	// 命令生成済み

	protected Expr(ProgramCompiler compiler) {
		this.compiler = compiler;
		rank = compiler.getInstructionCount();
	}

	protected Expr(ProgramCompiler compiler, int position, int offset) {
		this(compiler);
		this.position = position;
		this.offset = offset;
	}

	public int getPosition() {
		return position;
	}

	public int getOffset() {
		return offset;
	}

	/** The first instruction emitted after this node was created; null while none follows. */
	public AbstractOperandBinding getBinding() {
		return compiler.instructionAt(rank);
	}

	public void setEmitted(boolean emitted) {
		this.emitted = emitted;
	}

	// 命令生成: bind -> emit -> encode -> emitInstruction -> finish の順に委譲する

	/** Emits this value into target, or into a receiver of its own when target is null. */
	public Expr bind(Expr target) {
		Expr value = emit(target);
		// the holder of the value starts where the value's instructions do
		if (value != null && value != this) {
			value.rank = Math.min(value.rank, rank);
		}
		return value;
	}

	public Expr emit(Expr target) {
		return encode(target);
	}

	public Expr encode(Expr target) {
		return emitInstruction(target);
	}

	public Expr emitInstruction(Expr target) {
		return finish(target);
	}

	/** A plain value is its own holder; with another target it is copied there. */
	public Expr finish(Expr target) {
		return target == null || target == this ? this : moveTo(target, false);
	}

	/** Copies this value into target with one CPY; otl is the CPY's third operand. */
	public Expr moveTo(Expr target, boolean otl) {
		compiler.addInstruction(new Instruction2(compiler, "CPY", List.of(
			new ConstantElement(compiler, 16 + 8),
			new LogicElement(compiler, true),
			new ConstantElement(compiler, otl ? 1 : 0),
			new ConstantElement(compiler, 1),
			this,
			target)));
		return target;
	}

	/** This value as a logic element: boolean values as they are, numbers as "not zero". */
	public Expr toLogic() {
		Expr value = bind(null);
		if (value instanceof LogicElement) {
			return value;
		}
		LogicElement flag = new LogicElement(compiler);
		compiler.addInstruction(new Instruction2(compiler, "COMP", List.of(
			new ConstantElement(compiler, 1), value, new TagElement(compiler, 0), flag)));
		return flag;
	}

	// エラー検査: collectErrors -> getErrors -> validate -> checkErrors の順に委譲する

	/** Problems found in this node; the list is a fresh one the caller may extend. */
	public List<String> collectErrors() {
		return getErrors();
	}

	public List<String> getErrors() {
		return validate();
	}

	public List<String> validate() {
		return checkErrors();
	}

	public List<String> checkErrors() {
		return new ArrayList<>();
	}

	// 型情報

	public int getDataType() {
		return dataType;
	}

	public TypeInfo getTypeInfo() {
		return () -> getDataType();
	}

	public boolean isBoolean() {
		return TagTypes.isBitType(dataType) && !isArray();
	}

	public boolean isNumber() {
		return TagTypes.isNumericType(dataType) && !TagTypes.isBitType(dataType) && !isArray();
	}

	public boolean isFloat() {
		return TagTypes.isFloatType(dataType) && !isArray();
	}

	public boolean isString() {
		return TagTypes.isStringType(dataType) && !isArray();
	}

	public boolean isArray() {
		return TagTypes.isArrayType(dataType);
	}

	public boolean isStructure() {
		return structureName != null || TagTypes.isStructureType(dataType);
	}

	public boolean isConstant() {
		return this instanceof ConstantValued cv && cv.hasConstant();
	}

	/** The structure type name of a structure value, such as TON for a timer tag. */
	public String getTypeName() {
		return structureName;
	}

	public int getRank() {
		return TagDataType.getEnum(dataType).getRank();
	}

	public int[] getDimensions() {
		AdcAbstractTag tag = getTag();
		return tag == null ? new int[0] : tag.getDimensions();
	}

	public int[] shape(CompileContext context) {
		return getDimensions();
	}

	public int getSize() {
		return TagDataType.getEnum(dataType).getElementBytes();
	}

	public AdcAbstractTag getTag() {
		return null;
	}

	public String getName() {
		AdcAbstractTag tag = getTag();
		return tag == null ? getClass().getSimpleName() : tag.getTagName();
	}

	@Override
	public String toString() {
		return getName();
	}

	/** Whether a value of this type may be assigned from value. */
	public boolean accepts(Expr value) {
		if (value == null) {
			return false;
		}
		if (isStructure() || value.isStructure()) {
			return isCompatible(value);
		}
		if (isArray() || value.isArray()) {
			return isArray() && value.isArray();
		}
		if (isString() || value.isString()) {
			return isString() && value.isString();
		}
		return isNumber() && value.isNumber() || isBoolean() && value.isBoolean();
	}

	/** Structures are compatible when they have the same structure type. */
	public boolean isCompatible(Expr other) {
		return isStructure() && other.isStructure() && getTypeName() != null
			&& getTypeName().equalsIgnoreCase(other.getTypeName());
	}

	@Override
	public String getStructureTypeName() {
		return structureName;
	}

	// 構造体・配列

	/** Members of a structure value by member name; empty for anything else. */
	public Map<String, Expr> resolveMembers(Token token) {
		return Collections.emptyMap();
	}

	/** Index operands of an indexed element; null when the node is not indexed. */
	public Expr[] getIndexes() {
		return null;
	}

	/** The array an indexed element belongs to; the node itself when it is not indexed. */
	public Expr getArray() {
		return this;
	}

	// 制御の連結

	/** Links control flow from this node's end to next; false when this node doesn't chain. */
	public boolean chain(Expr next) {
		return false;
	}

	/** Chains this node's end to via and via's end to next. */
	public void chainThrough(Expr via, Expr next) {
		if (via == null) {
			chain(next);
		} else {
			chain(via);
			via.chain(next);
		}
	}

	// ガード

	public ActionGroup getGuard() {
		return null;
	}

	/** The groups whose anchored jumps an enclosing group takes over: by default the guard. */
	public List<ActionGroup> getGuards() {
		ActionGroup guard = getGuard();
		return guard == null ? Collections.emptyList() : List.of(guard);
	}

	public boolean isSatisfied(Expr expr) {
		return true;
	}

	public boolean isSatisfiedBy(Expr v1, Expr v2) {
		return true;
	}

	public void link() {
	}

	// 命令モデル・既定オペランド (pcnodes)

	/** The instruction model of a node, with the operands the program gives it. */
	public interface InstructionModel {
		AdcInstruction getOperands();
	}

	private Supplier<AdcInstruction> instructionFactory;	// 命令モデルの生成元
	private Expr zeroCache;	// 定数0オペランド

	/** Sets the factory of the instruction model that this node compiles to. */
	public void setInstruction(Supplier<AdcInstruction> factory) {
		instructionFactory = factory;
	}

	/**
	 * The factory's instruction model; a node without a factory, such as an inline instruction,
	 * has the one that the source keeps at the node's position.
	 */
	public InstructionModel getInstruction() {
		return () -> instructionFactory != null ? instructionFactory.get()
			: compiler.getSource().getPlacedInstructionLists().stream()
				.filter(row -> row.getOffset() == position && !row.getInstructions().isEmpty())
				.map(row -> (AdcInstruction) row.getInstructions().get(0))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("instruction is not set up, right click and choose 'Edit Instruction'"));
	}

	/** The constant 0, one instance per node. */
	public Expr zeroOperand() {
		return zeroCache != null ? zeroCache : (zeroCache = new ConstantElement(compiler, 0));
	}

	/** A slot the instruction does not use: the empty operand word. */
	public Expr unusedOperand() {
		return new ConstantElement(compiler, Instruction2.EMPTY_OPERAND);
	}

	/** The filler of the DxNy logic forms: a count of 0 and the padding of unused inputs. */
	public Expr getFiller() {
		return zeroOperand();
	}

	// オペランド

	public int paramCount() {
		return 0;
	}

	public int getOperandCount() {
		return 0;
	}

	public int[] collectAddresses(CompileContext context) {
		return new int[0];
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
