/*
 * Compiles array pack and unpack calls. The id picks the data type, an optional mode
 * constant and the instruction name. That name's class is loaded by reflection to build the
 * instruction factory. checkErrors then matches the source and destination array types against the
 * mode.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.TerminalNode;

public class ArrayInstruction extends ArrayParamNode {
	
	private boolean p;
	private Integer m;
	private String i;
	private Supplier<AdcInstruction> f;

	public ArrayInstruction(ProgramCompiler c, TerminalNode op, int id, List<Expr> expr, List<Object> range) {
		super(c, op, expr, range);
		int di = 0;
		// Ids not listed keep data type 0; e.g. id 128 gives type 43, mode 2 and PWA, while id
		// 129 gives type 0, no mode and UPBA.
		switch(id) {
		case 126: di = 23; break;
		case 127: di = 43; break;
		case 128: di = 43; break;
		case 152: di = 43; break;
		}
		dataType = di;
		
		// Find mode constant if used
		m = switch(id) {
		case 126: yield 1;
		case 127: yield 0;
		case 128: yield 2;
		case 130: yield 1;
		case 131: yield 0;
		case 132: yield 2;
		default: yield null;
		};
		
		// Find instruction
		i = switch(id) {
		case 125: yield "PBA";
		case 126: yield "PWA";
		case 127: yield "PWA";
		case 128: yield "PWA";
		case 130: yield "UPWA";
		case 131: yield "UPWA";
		case 132: yield "UPWA";
		default: yield "UPBA";
		};
		// Names beginning with P select the P-side rules in checkErrors; the U names select the
		// others.
		p = i.startsWith("P");
		
		// If the class or its no-argument constructor is missing, the error is printed and f stays
		// null; a failing construction makes f return null.
		try {
			Class<? extends AdcInstruction> cz = 
				Class.forName("com.renlalio.common.model.instruction.AdcInst_" + i).asSubclass(AdcInstruction.class);
			Constructor<? extends AdcInstruction> ctor = cz.getConstructor();
			f = () -> {
				try {
					return ctor.newInstance();
				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | 
						InvocationTargetException e) {
					e.printStackTrace();
				}
				return null;
			};
		} catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<String> checkErrors() {
		List<String> errors = super.checkErrors();
		
		// Check source and destination array types
		if(m != null) {
			Expr 
			src = paramAt(0),
			dst = paramAt(1);
			int 
			t0 = src.getDataType(),
			t1 = dst.getDataType();
			// For P with mode 2 the source must be a word or dword array; for U, mode 1 needs
			// dword and modes 0 and 2 need word. Other P modes get no source check.
			if((p && m == 2 && !DataTypeCheck.isDwordArrayType(t0) && !DataTypeCheck.isWordArrayType(t0)) || 
					(!p && (
							(m == 1 && !DataTypeCheck.isDwordArrayType(t0)) ||
							((m == 0 || m == 2) && !DataTypeCheck.isWordArrayType(t0)))
							))
				errors.add("incorrect source array type");

			// Destinations: P with mode 0 or 2 needs word, P mode 1 and U mode 2 need dword, and U
			// modes 0 and 1 need byte.
			if(
					(p && (m == 0 || m == 2) && !DataTypeCheck.isWordArrayType(t1)) || 
					((p && m == 1) || (!p && m == 2)) && !DataTypeCheck.isDwordArrayType(t1) ||
					(!p && (m == 1 || m == 0) && !DataTypeCheck.isByteArrayType(t1)))
				errors.add("incorrect destination array type");
		}
		
		return errors;
	}

	@Override
	public Expr emitInstruction(Expr context) {
		setInstruction(f);
		// The mode constant, when present, comes right after the true operand and shifts every
		// parameter one slot later.
		compiler.addInstruction(new Instruction2(compiler, i, 
			Stream.of(
					Stream.of(
							new ScanStringElement(compiler, this, 1, 32),
							trueOperand()
							),
					m == null ? Stream.empty() : Stream.of(new ConstantElement(compiler, m)),
					Stream.of(
							paramOrEmpty(0),
							paramOrEmpty(1),
							paramOrEmpty(2),
							paramOrEmpty(3),
							paramOrEmpty(4),
							unusedOperand(),
							unusedOperand(),
							paramOrEmpty(5))
						).flatMap((o) -> o)
					.map((o) -> (Expr)o)
					.toList()));
		return context;
	}
}
