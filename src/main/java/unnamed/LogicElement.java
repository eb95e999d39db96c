/*
 * Holds the direct and negated inputs of a boolean expression and lowers them to AND/OR
 * instructions. Constructors add one input or concatenate two elements' lists, and invert swaps
 * the lists. finish calls reduce, which picks an instruction form from the input count. The form
 * is Dx/Ny for up to four inputs and DxNy padded to 10 or 20 inputs above that. Beyond 20 inputs,
 * reduce recurses, carrying the partial result forward as an extra input.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

import java.lang.constant.Constable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** 論理演算の入力オペランドを保持する. */
public class LogicElement extends TagElement implements Addressable {
	/** 入力の接続方法を示す. */
	public enum Junction { AND, OR }
	List<OperandHolder> directInputs = new ArrayList<>();	// 直接参照入力
	List<OperandHolder> negatedInputs = new ArrayList<>();	// 反転入力
	Junction connector;	// 小項接続方法

	public LogicElement(ProgramCompiler compiler, boolean b) {
		super(compiler);
		CompileContext settings = compiler.getSettings();
		directInputs.add(b ? settings.getTrueFlag() : settings.getFalseFlag());
		dataType = 14;
	}

	public LogicElement(ProgramCompiler compiler, AdcAbstractTag tag) {
		super(compiler);
		directInputs.add(new ValueOperand(compiler.getSettings(), tag));
		dataType = tag.getDataType();
	}

	public LogicElement(ProgramCompiler compiler) {
		super(compiler);
		directInputs.add(new DataSpec(compiler.getSettings(), 2, false));
		dataType = 14;
	}

	public LogicElement(ProgramCompiler compiler, LogicElement e1, LogicElement e2, Junction junction) {
		super(compiler);	// 入力オペランドを移し替え
		directInputs.addAll(e1.directInputs);
		directInputs.addAll(e2.directInputs);
		negatedInputs.addAll(e1.negatedInputs);
		negatedInputs.addAll(e2.negatedInputs);
		dataType = 14;
		connector = junction;
	}

	// 特殊用途
	LogicElement(ProgramCompiler compiler, OperandHolder input) {
		super(compiler);
		directInputs.add(input);
	}

	@Override
	public Expr invert() {
		// Swaps direct and negated inputs and flips AND/OR (De Morgan); a null connector becomes
		// AND.
		List<OperandHolder> temp = new ArrayList<>(negatedInputs);
		negatedInputs.clear();
		negatedInputs.addAll(directInputs);
		directInputs.clear();
		directInputs.addAll(temp);
		connector = (connector == Junction.AND) ? Junction.OR : Junction.AND;
		return this;
	}

	@Override
	public Constable constantValue() {
		CompileContext context = compiler.getSettings();
		DataSpec trueSpec = context.getTrueFlag();
		DataSpec falseSpec = context.getFalseFlag();
		// A Boolean results only when there is exactly one operand and it is the context's flag
		// instance, compared by identity; any other layout yields null.
		return getOperandCount() != 1 ? null
			: (negatedInputs.isEmpty() ? directInputs.get(0) == trueSpec : negatedInputs.get(0) == falseSpec) ? Boolean.TRUE
			: (negatedInputs.isEmpty() ? directInputs.get(0) == falseSpec : negatedInputs.get(0) == trueSpec) ? Boolean.FALSE
			: null;
	}

	// 入力データのタグを取得
	@Override
	public AdcAbstractTag getTag() {
		// The first direct input, or else the first negated one, supplies the tag; with no inputs
		// the result is null.
		return allOperands().findFirst().map(op -> op.getTag()).orElse(null);
	}

	public Junction getConnector() {
		return connector;
	}

	/** c1を出力先として命令を生成. */
	@Override
	public Expr finish(Expr c1) {
		return reduce(null, c1);
	}

	String getNameSuffix() {
		return null;
	}

	// 温存入力データ(e0)の追加、末尾条件指定(c1)の追加で、AND/OR命令にまとめる
	/** e0,c1は追加パラメータ. */
	private Expr reduce(LogicElement e0, Expr c1) {

		// sz1 counts a carried-over result e0 as one extra direct input.
		int sz1 = directInputs.size() + (e0 == null ? 0 : 1);
		int sz2 = negatedInputs.size();
		int sz = sz1 + sz2;	// 入力全個数
		// The caller's target c1 is used only up to 20 inputs. A lone direct input with no target
		// is its own result. Otherwise a fresh flag element receives the result.
		Expr where = sz <= 20 && c1 != null ? c1 : (sz == 1 && sz1 == 1) ? this : new LogicElement(compiler);

		// Example: two direct and one negated input under AND give the name AND3_D2N1, plus any
		// suffix such as _BOW.
		if (sz > 1 && sz <= 4) {
			List<Expr> operands = e0 == null
				? List.of(this,where)
				: List.of(e0,this,where);
			compiler.addInstruction(new Instruction2(compiler, connector.name() + sz + "_D" + sz1 + "N" + sz2 + findNameSuffix(operands), operands));
		} else if (sz > 4) {
			// 5以上の時はDxNy形式の命令を生成
			List<Expr> operands = new ArrayList<>();
			// Example: 7 inputs use the 10-slot form and need 3 fillers. With 25 inputs, len is 20
			// and range(0, -5) adds no fillers.
			int len = sz <= 10 ? 10 : 20;	// Dx,Ny使用時の入力数
			LogicElement files = e0 == null ? this : new LogicElement(compiler, e0, this, connector);	// 前置データを合成
			int n1 = Math.min(sz1, len);
			operands.add(new ConstantElement(compiler, n1));
			// Direct inputs fill the slots first, and negated ones take what is left.
			int n2 = Math.min(sz2, len - n1);
			operands.add(new ConstantElement(compiler, n2));
			operands.add(files);
			Expr filler = getFiller();
			IntStream.range(0, len - sz).forEach(i -> operands.add(filler));
			operands.add(where);
			compiler.addInstruction(new Instruction2(compiler, connector.name() + len + "_DxNy" + findNameSuffix(operands), operands));

			if (sz > 20) {
				// The first 20 inputs stay in files, which is the same object already placed in
				// operands. The remainder goes into rest and is reduced with this instruction's
				// output as e0, chaining the results.
				LogicElement rest = files.copy();
				files.directInputs.subList(n1, sz1).clear();
				files.negatedInputs.subList(n2, sz2).clear();
				rest.directInputs.subList(0, n1).clear();
				rest.negatedInputs.subList(0, n2).clear();
				where = rest.reduce((LogicElement)where, c1);
			}
		} else if (sz == 1 && where != this) {
			// 前項位置を末尾項位置に繰り上げ
			if (sz1 == 1 && !(where instanceof LogicElement)) {
				// A single direct input written to a non-logic target goes through the inherited
				// finish. A logic target gets an OUT instruction, and a single negated input gets
				// NOT.
				super.finish(where);	// 連作
			} else {
				List<Expr> operands = List.of(this, where);
				compiler.addInstruction(new Instruction2(compiler, (sz1  == 1 ? "OUT" : "NOT") + findNameSuffix(operands), operands));
			}
		}
		return where;
	}

	/** 命令名に付与する接尾辞を取得. */
	private String findNameSuffix(List<Expr> operands) {
			// The first non-null suffix among the logic operands wins; "" when none has one.
			return operands.stream().filter(e -> e instanceof LogicElement)
				.map(e -> ((LogicElement)e).getNameSuffix())
				.filter(s -> s != null)
				.findFirst().orElse("");
	}

	Stream<OperandHolder> allOperands() {
		return Stream.of(directInputs,negatedInputs).flatMap(List::stream);
	}

	@Override
	public int getOperandCount() {
		return directInputs.size() + negatedInputs.size();
	}

	@Override
	public int[] collectAddresses(CompileContext context) {
		// The order is direct then negated, the same as allOperands; BitAccessElement relies on
		// index 0 here.
		return allOperands().mapToInt(op -> (int)op.getAddress()).toArray();
	}

	@Override
	public String toString() {
		return allOperands().map(op -> op.toString()).collect(Collectors.joining(", "));
	}

	public LogicElement copy() {
		try {
			LogicElement result = (LogicElement)super.clone();
			// New lists are made so that reduce's subList clearing on one copy leaves the other's
			// inputs intact.
			result.directInputs = new ArrayList<>(directInputs);
			result.negatedInputs = new ArrayList<>(negatedInputs);
			return result;
		} catch(Exception ex) {
			throw new InternalError();
		}
	}

	@Override
	public Object clone() {
		return copy();
	}
}
