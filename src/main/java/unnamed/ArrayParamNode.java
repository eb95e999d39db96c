/*
 * Base for array call nodes that checks row and column index arguments. The range list gives
 * positions in the parameter list: the source array, its first row index, the destination array
 * and its row index. Constant indexes are checked against the array dimensions.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

public abstract class ArrayParamNode extends OperandNode {
	
	/**
	 * Null or empty when the call has no row indexes.
	 */
	private List<Integer> i;

	public ArrayParamNode(ProgramCompiler c, TerminalNode op, List<Expr> expr, List<Object> range) {
		this(c, op.getSymbol(), expr, range);
	}
	
	public ArrayParamNode(ProgramCompiler c, Token op, List<Expr> expr, List<Object> range) {
		super(c, op, expr);
		i = range == null ? null : range.stream().map((o) -> (Integer)o).toList();
	}

	@Override
	public List<String> checkErrors() {
		List<String> errors = new ArrayList<>();
		
		int ii = i == null ? 0 : i.size();
		List<Expr> ax = paramStream().toList();
		final int as = ax.size();
		if(ii > 0) {
			String m = "missing arguments for row indexes";
			
			// Check row index range
			Expr s;
			Expr ad = ax.get(i.get(0));
			TagDataType t = TagDataType.getEnum(ad.getDataType());
			int x = i.get(1);
			// A negative row position skips the row checks.
			if(x >= 0) {
				Expr s1 = x >= as ? null : ax.get(x);
				Expr s2 = ++x >= as ? null : ax.get(x);
				// Row indexes are needed only for arrays of rank above 1.
				if(t.getRank() > 1) {
					if(s1 == null || s2 == null)
						errors.add(m);
					checkIndexRange(s1, s2, ad.getDimensions(), 1, "source row", errors);
				}

				final String dr = "destination row";
				if(ii > 3) {
					ad = ax.get(i.get(2));
					t = TagDataType.getEnum(ad.getDataType());
					if(t.getRank() > 1) {
						x = i.get(3);
						s = x >= as ? null : ax.get(x);
						if(s == null)
							errors.add(m);
						checkIndexRange(s, null, ad.getDimensions(), 1, dr, errors);
					}
				}
			}
		}
		
		// Check column range
		final String dc = "destination column";
		// Column indexes follow the source array, one further on when destination entries exist;
		// e.g. source at 0 with four range entries puts source columns at 2 and 3 and the
		// destination column at 4, and with no range list they are at 1 and 2.
		int x = 0;
		Expr ad = ii > 0 ? ax.get(x = i.get(0)) : ax.get(0);
		x += 1 + (ii > 3 ? 1 : 0);
		final String mc = "missing arguments for column indexes";
		Expr c1 = x >= as ? null : ax.get(x);
		Expr c2 = x + 1 >= as ? null : ax.get(x + 1);
		if(c1 == null || c2 == null)
			errors.add(mc);
		checkIndexRange(c1, c2, ad.getDimensions(), 0, "source column", errors);
		if(ii > 3) {
			ad = ax.get(i.get(2));
			Expr c3 = x + 2 >= as ? null : ax.get(x + 2);
			if(c3 == null && c1 != null && c2 != null)
				errors.add(mc);
			checkIndexRange(c3, null, ad.getDimensions(), 0, dc, errors);
		}
		
		return errors;
	}
	
	private void checkIndexRange(
			Expr s, Expr e, int[] dimensions, int d, 
			String desc, List<String> errors) 
	{
		// Only integer constants are checked, and indexes are 1-based: with a dimension of 10, a
		// start of 0 or 11 is out of range, and start 5 with end 3 is rejected.
		Integer x0 = s instanceof ConstantValued cv && cv.constantValue() instanceof Integer i ? i : null;
		Integer x1 = e instanceof ConstantValued cv && cv.constantValue() instanceof Integer i ? i : null;
		String [] words = desc.split(" ");
		// The description is split into two words, so the message reads, e.g., "source start row
		// index is out of range".
		Function<String, String> m = (t) -> words[0] + t + words[1] + " index is out of range";
		if(x0 != null && (x0.intValue() < 1 || x0.intValue() > dimensions[d]))
			errors.add(m.apply(" start "));
		if(x1 != null && (x1.intValue() < 1 || x1.intValue() > dimensions[d]))
			errors.add(m.apply(" end "));
		if(x0 != null && x1 != null && x0.intValue() > x1.intValue())
			errors.add(words[0] + " start " + words[1] + " index cannot be greater than end index");
	}
}
