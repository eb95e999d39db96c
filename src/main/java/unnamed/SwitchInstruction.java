/*
 * Compiles SWITCH into one instruction made of a true operand, parameters 0 to 2 and the receiver
 * from resolveSelf. The result type is 63 if parameter 1 or 2 is float, else 43; parameter 0 plays
 * no part in it.
 */
package unnamed;

import java.util.List;
import java.util.stream.Stream;

/**
 * Обрабатывает SWITCH.
 */
public class SwitchInstruction extends OperandNode {

    public SwitchInstruction(ProgramCompiler parser, List<Expr> params) {
        super(parser, params);
        // Результат
        dataType = params.get(1).isFloat() || params.get(2).isFloat() ? 63 : 43;
    }

    @Override
    public Expr emit(Expr left) {
        Expr res = resolveSelf(left);
        // Создаем и добавляем инструкцию
        compiler.addInstruction(new Instruction2(compiler,"SWITCH", Stream.of(
                trueOperand(),
                paramOrEmpty(0),
                paramOrEmpty(1),
                paramOrEmpty(2),
                res
        ).toList()));
        return res;
    }

}
