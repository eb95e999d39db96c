/*
 * Builds a bit-of-word reference as a logic element. One constructor wraps a finished source
 * expression and a bit index; the other merges two logic elements and remembers which inputs were
 * bit accesses. collectAddresses marks the operands of those nested accesses, then writes the
 * source address and bit index into the first input spec. getErrors rejects indexes above the
 * source width.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcBitOfWordTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

/** ビット参照を実装する擬似要素. */
public class BitAccessElement extends LogicElement {
	private Expr source;
	private boolean inverted;
	private int bitIndex;
	private List<BitAccessElement> subElements = new ArrayList<>();

	public BitAccessElement(ProgramCompiler compiler, Expr e1, int bitIndex) {
		super(compiler, new DataSpec(compiler.getSettings(), 17, false));
		dataType = 14;
		// getTag casts this source to TagElement and needs it non-null, so only elements from this
		// constructor can answer getTag.
		source = e1.finish(null);
		this.bitIndex = bitIndex;
	}

	public BitAccessElement(ProgramCompiler compiler, LogicElement e1, LogicElement e2, Junction junction) {
		super(compiler, e1,e2,junction);	// 入力オペランドを移し替え
		// オペランドに変数の参照がある場合は間接アドレス指定への変換候補に登録
		Stream.of(e1,e2).filter(e -> e instanceof BitAccessElement)
			.forEach(e -> subElements.add((BitAccessElement)e));
	}

	@Override
	public AdcAbstractTag getTag() {
		return new AdcBitOfWordTag(((TagElement)source).getTag(), bitIndex);
	}

	@Override
	public List<String> getErrors() {
		List<String> result = super.getErrors();

		// ビットインデックスの範囲をチェック
		int sourceType = source == null ? 0 : source.getDataType();
		// Each width predicate is tried in turn; len becomes the width of a matching type that
		// bitIndex exceeds, else 0. Example: a 16-bit source with bitIndex 20 gives len 16 and one
		// error.
		int len = Map.of(	// 変数データ型ごとのビット長
			(IntPredicate)TagTypes::is32Bit, Integer.valueOf(32),
			(IntPredicate)TagTypes::is16Bit, Integer.valueOf(16),
			(IntPredicate)TagTypes::is8Bit, Integer.valueOf(8))
			.entrySet().stream()
			.filter(e -> e.getKey().test(sourceType) && bitIndex > e.getValue())
			.mapToInt(e -> e.getValue()).findFirst().orElse(0);
		if (len > 0) {
			result.add("bit index may not exceed the bit length of " + len);
		}
		return result;
	}

	@Override
	public void link() {
		source.link();
	}

	@Override
	String getNameSuffix() {
		return "_BOW";
	}

	@Override
	public int[] collectAddresses(CompileContext settings) {
		// peek runs each nested collectAddresses for its side effect on that element's spec before
		// its operands are gathered; the terminal toList is what drives it.
		List<OperandHolder> subOperands = subElements.stream()
			.peek(e -> e.collectAddresses(settings))	// 入れ子要素の設定を先に確定
			.flatMap(e -> e.allOperands()).toList();
		// A matching address keeps its low 28 bits and gets 0xd as its top nibble, e.g. 0x00001234
		// becomes 0xD0001234.
		BiFunction<OperandHolder,Integer,Integer> func = (op,va) -> subOperands.contains(op)	// 現在のオペランドが入れ子内部のオペランドと一致する時は直接/間接指定型を変換
			? Integer.valueOf((va & 0x0fffffff) | 0xd0000000) : Integer.valueOf(va);
		int[] addresses = allOperands().mapToInt(op -> func.apply(op, (int)op.getAddress())).toArray();

		// Merged elements have no source and return the marked addresses unchanged.
		if (source == null) {
			return addresses;
		}

		// ソースのアドレスとビットインデックスを埋め込み
		int sourceVa = source.collectAddresses(settings)[0];
		// invert swaps the input lists, so the spec added by the first constructor may sit in
		// either list.
		inverted = directInputs.isEmpty();
		DataSpec spec = (DataSpec)(directInputs.isEmpty() ? negatedInputs.get(0) : directInputs.get(0));
		spec.setArguments(new int[] {1, inverted ? (sourceVa & 0x0fffffff) | 0xe0000000 : sourceVa, bitIndex, 0});
		addresses[0] = (addresses[0] & 0x0fffffff) | 0xd0000000;
		return addresses;
	}
}
