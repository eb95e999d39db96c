/*
 * A whole array tag used without indexes, and the array that indexed elements of it refer to. Its
 * index bounds run over the whole array: columns 1 to the column count (the first dimension), then
 * rows 1 to the row count (1 for a one-dimensional array).
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

public class TagReference extends TagElement {

	public TagReference(ProgramCompiler compiler, AdcAbstractTag tag) {
		super(compiler, tag);
	}

	/** Whether the elements are logic values. */
	@Override
	public boolean isBoolean() {
		return TagTypes.isBitType(dataType);
	}

	@Override
	public Expr[] getIndexes() {
		int[] dims = getDimensions();
		if (dims.length == 0) {
			return null;
		}
		return new Expr[] {
			new TagElement(compiler, 1), new TagElement(compiler, dims[0]),
			new TagElement(compiler, 1), new TagElement(compiler, dims.length > 1 ? dims[1] : 1) };
	}
}
