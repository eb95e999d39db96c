/*
 * Builds one ABSENC instruction for an encoder node. The constructor accepts the first argument
 * only if it is a constant 0 or 1, and it maps the call code to a small index. getErrors reports a
 * bad first argument, and encode emits the instruction from these values and the remaining
 * arguments.
 */
package unnamed;

import java.lang.constant.Constable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class AbsEncoder extends OperandNode {
    /**
     * Stays at -1 unless the first argument is a TagElement holding an Integer 0 or 1; getErrors
     * depends on this sentinel.
     */
    private int encoderType = -1;
    private int codeIndex;
    
    public AbsEncoder(ProgramCompiler pc, int code, List<Expr> args) {
        super(pc, args);
        dataType = 43;
        Expr p1 = paramAt(0);
        Constable v = p1 instanceof TagElement ? ((TagElement)p1).constantValue() : null;
        if (v != null && v instanceof Integer) {
            int iv = ((Integer)v).intValue();
            if (iv == 0 || iv == 1)
                encoderType = iv;
        }
        // Codes 0x8d through 0x96 map in order to 0 through 9, so 0x90 gives 3; any other code
        // gives 10.
        codeIndex  = switch (code) {
            case 0x8d -> 0;
            case 0x8e -> 1;
            case 0x8f -> 2;
            case 0x90 -> 3;
            case 0x91 -> 4;
            case 0x92 -> 5;
            case 0x93 -> 6;
            case 0x94 -> 7;
            case 0x95 -> 8;
            case 0x96 -> 9;
            default -> 10;
        };
    }

    @Override
    public List<String> getErrors() {
        List<String> errors = super.getErrors();
        if (encoderType < 0)
            errors.add("encoder type must be a constant of 0 or 1");
        return errors;
    }
    
    @Override
    public Expr encode(Expr p0) {
        Expr it0 = resolveSelf(p0);
        List<Expr> args = resolveParams();
        ArrayList<Expr> callArgs = new ArrayList<>(Collections.<Expr>nCopies(12, null));
        IntStream.range(1, args.size()).forEach(i -> callArgs.set(i-1, args.get(i)));
        // The operands are, in order: the true operand, then 1 minus the encoder type (type 0
        // gives 1, type 1 gives 0), then the code index, then parameters 1 to 12 with paramOrEmpty
        // filling the absent ones, then the resolved self. That makes sixteen in all.
        compiler.addInstruction(new Instruction2(compiler, "ABSENC", Stream.of(
            Stream.<Expr>of(trueOperand(), new ConstantElement(compiler, 1-encoderType),
                new ConstantElement(compiler, codeIndex)),
            IntStream.range(1, 13).mapToObj(i -> paramOrEmpty(i)),
            Stream.<Expr>of(it0)
        ).flatMap(s -> s).toList()));
        return it0;
    }

}
