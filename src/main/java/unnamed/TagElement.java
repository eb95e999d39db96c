/*
 * Wraps one operand holder (a tag, an int or float constant, or an explicit operand) as an
 * expression with a data type and an address mask. The mask is applied in collectAddresses. Static
 * helpers turn integer and time literals into ints for the literal constructors and callers.
 * Structure tags expand into member call expressions through resolveStructure.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcConstTag;

import java.lang.constant.Constable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.Token;

/** 変数参照・定数参照を実装する擬似要素. */
public class TagElement extends Expr implements ConstantValued {
	/*package*/ OperandHolder operand;	// タグ設定値/固定値のアドレス指定子
	private int addressMask;	// アドレス計算マスク

	// 各種整数リテラル表記から数値を生成
	public static int parseIntLiteral(String src) {
		// Example: "16#FF" gives 255, "-0x10" gives -16, and "0xFFFFFFFF" gives -1, because the
		// long is narrowed to int. An empty string fails at charAt(0).
		src = src.toUpperCase();
		int base = 10;
		String negative = "";
		char headChar = src.charAt(0);
		if (headChar == '-' || headChar == '+') {	// 正負符号
			negative = src.substring(0,1);
			src = src.substring(1);
		}
		String prefix = "0X";
		if (src.startsWith(prefix)) {	// 16進数
			base = 16;
		} else if (src.startsWith(prefix = "16#")) {
			base = 16;
		} else if (src.startsWith(prefix = "8#")) {	// 8進数
			base = 8;
		} else if (src.startsWith(prefix = "0B")) {	// 2進数
			base = 2;
		} else if (src.startsWith(prefix = "2#")) {
			base = 2;
		}
		// prefix is reassigned in each test, so it holds the matched prefix; for base 10 no prefix
		// is stripped.
		return (int)Long.parseLong(negative + src.substring(base == 10 ? 0 : prefix.length()), base);
	}

	// 時間定数の各単位からミリ秒の生数を算出
	public static int parseTimeLiteral(String src) {
		// 文字修飾子の除去
		src = src.toUpperCase().replaceFirst("T#|TIME#","").replaceAll("_","");
		// Example: "T#1H30M" becomes "1H30M", then 1×3600000 + 30×60000 = 5400000. "1.5S"
		// truncates to 1 before scaling, giving 1000. Digits with no unit add nothing, and sums
		// use int arithmetic.
		int result = 0;

		// 単位ごとに分割
		List<String> units = List.of("D", "H", "M", "S", "MS");
		List<Integer> scales = List.of(86400000, 3600000, 60000, 1000, 1);
		int pos = 0;
		int numStart = pos;
		int srcsize = src.length();
		for (; pos < srcsize; pos++) {
			char ch = src.charAt(pos);
			// 単位名の開始位置
			if (!Character.isDigit(ch) && ch != '-' && ch != '.') {
				// The unit runs over all following letters, so "MS" is read as one unit, not M
				// then S.
				int unitEnd = pos;
				while (unitEnd <= srcsize) {
					char ch1;
					// 単位名の末尾まで進める
					if (unitEnd != srcsize && !Character.isDigit(ch1 = src.charAt(unitEnd)) && ch1 != '-' && ch1 != '.') {
						unitEnd++;
						continue;
					}
					// 見つかった単位名を単位定数から検索して変換
					String numString = src.substring(numStart, pos);
					int num = numString.indexOf('.') < 0 ? Integer.parseInt(numString) : (int)Float.parseFloat(numString);
					// An unknown unit gives indexOf -1, and scales.get(-1) throws.
					result += num * scales.get(units.indexOf(src.substring(pos, unitEnd)));
					numStart = unitEnd;
					// pos is set one before unitEnd because the for loop increments it next.
					pos = unitEnd - 1;
					break;
				}
			}
		}
		return result;
	}

	// 指定リテラルをリテラル定数として参照
	public TagElement(ProgramCompiler compiler, int literalValue) {
		// The shared constant is keyed by the boxed value, with a supplier that builds its
		// ConstOperand.
		this(compiler, compiler.getOrCreateConstant(Integer.valueOf(literalValue),() -> new ConstOperand(compiler.getSettings(), literalValue)), 43);
	}

	// 指定リテラルをリテラル定数として参照
	public TagElement(ProgramCompiler compiler, float literalValue) {
		this(compiler, compiler.getOrCreateConstant(Float.valueOf(literalValue), () -> new ConstOperand(compiler.getSettings(), Float.valueOf(literalValue))), 63);
	}

	// 指定タグを参照
	public TagElement(ProgramCompiler compiler, AdcAbstractTag tag) {
		this(compiler, new ValueOperand(compiler.getSettings(), tag), tag.getDataType());
		structureName = tag.isStructure() ? tag.getStructureTypeName() : null;
	}

	// オペランドとデータ型を指定
	public TagElement(ProgramCompiler compiler, OperandHolder operand, int dataType) {
		super(compiler);
		this.operand = operand;
		this.dataType = dataType;
		if (dataType != 0) {	// データ型指定時のみマスクを設定
			// With dataType 0 the mask stays 0 and collectAddresses returns the raw address.
			addressMask = operand.getAddressMode() == 4 ? 0xc0000000 : (int)AddressRequest.getTypeMask(dataType);
		}
	}

	// 派生用
	TagElement(ProgramCompiler compiler) {
		// operand stays null here; LogicElement overrides getTag, constantValue and
		// collectAddresses instead.
		super(compiler);
	}

	// 定数値をCompile中に求める。
	@Override
	public Constable constantValue() {
		Object value = null;
		// 定数オペランドの場合は値を取得
		if (operand instanceof ConstOperand) {
			// Only constant operands have a value; a value that is not Constable also gives null.
			value = ((AdcConstTag)((ConstOperand)operand).getTag()).getConstValue().getValue();
		}
		return value instanceof Constable ? (Constable)value : null;
	}

	public AdcAbstractTag getTag() {
		return operand.getTag();
	}

	@Override
	public Map<String,Expr> resolveMembers(Token token) {
		return resolveStructure(token, null);
	}

	// 構造体メンバーの取り出し.
	Map<String,Expr> resolveStructure(Token token, Expr[] indices) {
		// Non-structure tags give an empty map; any failure, including a duplicate member name
		// rejected by toMap, is rethrown.
		try {
			AdcAbstractTag tag = operand.getTag();
			if (tag != null && tag.isStructure()) {
				return tag.getStructureLeafTags().stream()
					.map(tagElement -> Map.entry(tagElement.getStructureChildName(), compiler.createCall(token, tagElement, indices)))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			}
		} catch(Exception ex) {
			throw new IllegalStateException("structure member resolution failed", ex);
		}
		return Collections.emptyMap();
	}

	@Override
	public int getSize() {
		AdcAbstractTag tag = operand.getTag();
		// Prefers the tag's data size; an operand without a tag reports its own size.
		return tag != null ? tag.getDataSize() : operand.getSize();
	}

	@Override
	public int getOperandCount() {
		return 1;
	}

	@Override
	public int[] collectAddresses(CompileContext settings) {
		int addr = (int)operand.getAddress();
		// & binds tighter than |, so the low 28 bits are kept and the mask is ORed on. Example:
		// 0x00001234 with mask 0xC0000000 gives 0xC0001234.
		return new int[] { dataType == 0 ? addr : (addr & 0x0fffffff | addressMask) };
	}
}
