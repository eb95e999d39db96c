/*
 * Compiles ASTAT into one instruction. The constructor takes the first two entries of the defaults
 * as parameter defaults, the third as the operation mode and the fourth as an optional result
 * type. Modes 5 and 6 set a flag that shifts the later parameter indices by one and routes
 * parameter 3 into one of two slots. For other modes the flag is null and there is no shift. The
 * receiver comes from resolveSelf and is returned.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_ASTAT;
import com.renlalio.common.model.tag.AdcTagDefine;

import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Обрабатывает ASTAT.
 */
public class AstatInstruction extends ArrayParamNode {

    // Режим операции
    private int opMode;
    private Boolean flag;

    public AstatInstruction(ProgramCompiler parser, TerminalNode node, Instruction defaults, List<Expr> params) {
        super(parser, node, params, IntStream.range(0, 2).mapToObj(i -> defaults.getDefault(i)).toList());
        // Опции по умолчанию
        var options = defaults.getDefaults();
        // Режим по умолчанию
        opMode = (int) options.get(2);
        // Mode 5 gives TRUE, mode 6 FALSE and any other mode null; only the presence of the flag
        // drives the index shift in emit.
        flag = opMode == 5 ? Boolean.TRUE : opMode == 6 ? Boolean.FALSE : null;
        // Результат по умолчанию
        Integer type = (Integer)options.get(3);
        // Without a default type, the type is read from the parameter whose index is the first
        // default option: the type number of its data type's deepest unit type, so the result
        // matches one scalar element.
        dataType = type != null ? type
                // Результат соответствует скалярной величине
                : AdcTagDefine.TagDataType.getEnum(params.get((int) options.get(0)).getDataType()).getElementType().getTypeNumber();
    }

    @Override
    public Expr emit(Expr left) {
        Expr res = resolveSelf(left);
        setInstruction(AdcInst_ASTAT::new);
        // sh is 1 only for modes 5 and 6. For example, with mode 5 the trailing pair comes from
        // parameters 7 and 6 instead of 6 and 5, and the one after from 8 instead of 7.
        int sh = flag != null ? 1 : 0;
        // Parameter 3 fills the first slot for mode 5 and the second for mode 6; otherwise both
        // slots are empty.
        Function<Boolean,Expr> f2 = (Boolean state) -> flag != null && flag.equals(state) ? paramOrEmpty(3) : emptyOperand();
        var right = paramOrEmpty(6+sh);
        var left2 = paramOrEmpty(5+sh);
        // Each trailing optional operand is preceded by 1 or 0 marking its presence. The != test
        // works by identity because emptyOperand always returns one cached instance per node.
        var one = new ConstantElement(compiler, 1);
        // Создаем и добавляем инструкцию
        compiler.addInstruction(new Instruction2(compiler, "ASTAT", List.of(
                new ScanStringElement(compiler, this, 1, 32),
                trueOperand(),
                // Опции
                paramOrEmpty(0),
                rankedParamOrEmpty(0, 3 + sh),
                rankedParamOrEmpty(0, 4 + sh),
                paramOrEmpty(1),
                paramOrEmpty(2),
                res,
                new ConstantElement(compiler, opMode),
                f2.apply(true),
                f2.apply(false),
                zeroOperand(),
                zeroOperand(),
                paramOrEmpty(7 + sh),
                emptyOperand(),
                emptyOperand(),
                right != emptyOperand() ? one : zeroOperand(),
                right,
                left2 != emptyOperand() ? one : zeroOperand(),
                left2
        )));
        return res;
    }

}
