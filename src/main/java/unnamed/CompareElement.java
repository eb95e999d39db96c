/*
 * Turns a chain of compares against one operand into COMP instructions. Single values and low/high
 * ranges are gathered through the merging constructors. finish gives each single value one COMP
 * into its own flag, and each range two COMPs whose flags are ORed into the low flag. It then ANDs
 * all flags in AND10_DxNy steps, chaining each step's result into the next.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** 比較命令の構文ユニットを実装. */
public class CompareElement extends Expr {
	private Expr operand;	// 前置データ
	private List<TagElement> leftValues = new ArrayList<>();	// 単一値比較のパラメータ
	private List<Map.Entry<TagElement,TagElement>> valuePairs = new ArrayList<>();	// 範囲比較のパラメータ

	public CompareElement(ProgramCompiler compiler, Expr operand, CompareElement e) {
		super(compiler);
		this.operand = operand;
		leftValues.addAll(e.leftValues);
		valuePairs.addAll(e.valuePairs);
	}

	public CompareElement(ProgramCompiler compiler, String left) {
		super(compiler);
		leftValues.add(new TagElement(compiler, TagElement.parseIntLiteral(left)));
	}

	public CompareElement(ProgramCompiler compiler, String left, String right) {
		super(compiler);
		valuePairs.add(Map.entry(new TagElement(compiler, TagElement.parseIntLiteral(left)), new TagElement(compiler, TagElement.parseIntLiteral(right))));
	}

	public CompareElement(CompareElement e1, CompareElement e2) {
		super(e1.compiler);
		leftValues.addAll(e1.leftValues);
		leftValues.addAll(e2.leftValues);
		valuePairs.addAll(e1.valuePairs);
		valuePairs.addAll(e2.valuePairs);
	}

	/** COMP命令を生成して結果をAND合成する. */
	@Override
	public Expr finish(Expr c1) {
		// 単一値比較の結果フラグ
		List<LogicElement> leftFlags = IntStream.range(0, leftValues.size())
			.mapToObj(i -> new LogicElement(compiler))
			.toList();

		// 単一値比較
		IntStream.range(0, leftValues.size()).forEach(i ->
			compiler.addInstruction(new Instruction2(compiler, "COMP", List.of(new ConstantElement(compiler, 1), operand, leftValues.get(i), leftFlags.get(i)))));

		// 範囲比較->上下限比較*2 (結果をOR合成)
		List<LogicElement> lowFlags = IntStream.range(0, valuePairs.size())
			.mapToObj(i -> new LogicElement(compiler))
			.toList();
		List<LogicElement> highFlags = IntStream.range(0, valuePairs.size())
			.mapToObj(i -> new LogicElement(compiler))
			.toList();
		// The key is compared with mode 4 and the value with mode 2. OR2_D2N0 then writes low OR
		// high back into the low flag, which stands for the whole range.
		IntStream.range(0, valuePairs.size())
			.peek(i -> compiler.addInstruction(new Instruction2(compiler, "COMP", List.of(new ConstantElement(compiler,4), operand, valuePairs.get(i).getKey(), lowFlags.get(i)))))
			.peek(i -> compiler.addInstruction(new Instruction2(compiler, "COMP", List.of(new ConstantElement(compiler,2), operand, valuePairs.get(i).getValue(), highFlags.get(i)))))
			.forEach(i -> compiler.addInstruction(new Instruction2(compiler, "OR2_D2N0", List.of(lowFlags.get(i), highFlags.get(i), lowFlags.get(i)))));
		List<LogicElement> flags;
		// One compare needs no AND; its flag becomes the result and any given c1 is not used. With
		// no compares at all, get(0) throws.
		if (leftFlags.size() + lowFlags.size() <= 1) {
			flags = leftFlags.isEmpty() ? lowFlags : leftFlags;
			c1 = flags.get(0);
		} else {
			if (c1 == null) {
				c1 = new LogicElement(compiler);
			}

			// 単一値比較、範囲比較の順に配列
			flags = Stream.of(leftFlags,lowFlags).flatMap(List::stream).collect(Collectors.toList());

			// This constant, 0xF0000000, pads unused input slots up to 10.
			ConstantElement filler = new ConstantElement(compiler, 0xf << 28);
			Expr lastNot = null;	// 前回のAND結果
			while (!flags.isEmpty()) {
				// 残り個数
				List<Expr> lastList = lastNot == null ? List.of() : List.of(lastNot);
				int lastSize = lastList.size();
				// A carried result takes one of the 10 slots. Example: 15 flags give a first step
				// of 10 inputs into a new flag. The second step takes that flag plus 5 inputs,
				// giving a count of 6 and 4 fillers, and outputs into c1.
				int lastRest = 10 - lastSize;

				// 配列可能個数
				int nInputs = flags.size() <= lastRest ? flags.size() : lastRest;

				// 入力数の合計
				int nCopy1dSize = nInputs + lastSize;

				// 配列済みのメモリ群
				List<LogicElement> m1 = flags.subList(0, nInputs);
				// Intermediate steps write to a fresh flag; only the last step writes to c1.
				lastNot = nInputs < flags.size()
					? new LogicElement(compiler)
					: c1;
				compiler.addInstruction(new Instruction2(compiler, "AND10_DxNy",
					Stream.of(
						List.of(new ConstantElement(compiler, nCopy1dSize), getFiller()),
						lastList,
						m1,
						Collections.nCopies(10 - nCopy1dSize, filler),
						List.of(lastNot))
					.flatMap(List::stream)
					.map(e -> (Expr)e)
					.toList()));
				// Clearing the subList removes the consumed flags from flags. The instruction's
				// operand list was already copied by toList, so it is not affected.
				m1.clear();
			}
		}
		return c1;
	}

	@Override
	public int getOperandCount() {
		return 0;
	}

	@Override
	public int[] collectAddresses(CompileContext context) {
		return new int[0];
	}
}
