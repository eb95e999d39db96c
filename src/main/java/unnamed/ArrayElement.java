/*
 * An element (or a row) of an array tag selected by index expressions, column index first. The
 * indexes become the index operands of an element tag, so constant and variable indexes address
 * the element alike. An element that is written waits in its assignment's pending frame and is
 * completed once the assignment has been emitted.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.util.List;
import java.util.stream.Stream;

/** 添字付きの配列要素. */
public class ArrayElement extends TagElement {
	private Expr array;	// 配列全体の参照
	private Expr[] indexes;	// 添字 (列が先)
	private Boolean output;	// false: 読み出し、null/true: 書き込み先

	public ArrayElement(ProgramCompiler compiler, Expr array, Expr[] indexes, Boolean output) {
		super(compiler, elementOperand(compiler, array, indexes), elementType(array, indexes));
		this.array = array;
		this.indexes = indexes;
		this.output = output;
		structureName = array.structureName;
	}

	private static AdcAbstractTag[] indexTags(Expr[] indexes) {
		return Stream.of(indexes).map(i -> i instanceof TagElement te ? te.getTag() : null).toArray(AdcAbstractTag[]::new);
	}

	private static OperandHolder elementOperand(ProgramCompiler compiler, Expr array, Expr[] indexes) {
		AdcAbstractTag base = array.getTag();
		AdcAbstractTag[] tags = indexTags(indexes);
		// 文字列の添字は要素を選ばない
		if (base.isStringTag() || Stream.of(tags).anyMatch(t -> t == null)) {
			return new ValueOperand(compiler.getSettings(), base);
		}
		return new ValueOperand(compiler.getSettings(), new AdcArrayTag(base, tags));
	}

	private static int elementType(Expr array, Expr[] indexes) {
		TagDataType type = TagDataType.getEnum(array.getDataType());
		return array.isString() ? type.getTypeNumber() : type.getTypeByRank(Math.max(0, type.getRank() - indexes.length)).getTypeNumber();
	}

	@Override
	public Expr[] getIndexes() {
		int rank = array.getRank();
		int[] dims = array.getDimensions();
		// 二次元配列を添字1つで指定すると行を選ぶ
		if (rank > 1 && indexes.length == 1) {
			return new Expr[] { new TagElement(compiler, 1), new TagElement(compiler, dims[0]), indexes[0], indexes[0] };
		}
		Expr row = rank > 1 && indexes.length > 1 ? indexes[1] : new TagElement(compiler, 1);
		return new Expr[] { indexes[0], indexes[0], row, row };
	}

	@Override
	public Expr getArray() {
		return array;
	}

	/** Too many indexes, an index that is neither a tag nor a constant, and constants out of range. */
	@Override
	public List<String> checkErrors() {
		List<String> errors = super.checkErrors();
		if (array.isString()) {
			return errors;
		}
		int rank = array.getRank();
		int[] dims = array.getDimensions();
		String name = array.getName();
		if (indexes.length > rank) {
			errors.add("too many indexes for array '" + name + "'");
			return errors;
		}
		AdcAbstractTag[] tags = indexTags(indexes);
		for (int k = 0; k < indexes.length; k++) {
			if (tags[k] == null) {
				errors.add("invalid index for array '" + name + "'");
			} else if (indexes[k] instanceof ConstantValued cv && cv.constantValue() instanceof Integer i
					&& (i < 1 || i > dims[rank - indexes.length + k])) {
				// 添字は1から始まる. The column comes first, as the tag's dimensions; one index alone is a row
				errors.add("index " + i + " is out of range for array '" + name + "'");
			}
		}
		return errors;
	}

	/** Called once the assignment writing this element has been emitted. */
	public void complete() {
		setEmitted(true);
	}
}
