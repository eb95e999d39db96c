/*
 * Compiles LMT into one instruction whose operands are a true operand, parameter 2, parameters 0
 * and 1, two empties and the receiver from resolveSelf, which is also returned.
 */
package unnamed;

import java.util.List;
import java.util.stream.Stream;

/**
 * Обрабатывает LMT.
 */
public class LimitInstruction extends OperandNode {

    public LimitInstruction(ProgramCompiler parser, List<Expr> params) {
        // params must hold at least three entries, because indices 0 and 2 are read for the result
        // type.
        super(parser, params);
        // Результат
        dataType = params.get(0).isFloat() || params.get(2).isFloat() ? 63 : 43;
    }

    @Override
    public Expr emit(Expr left) {
        Expr res = resolveSelf(left);
        // Создаем и добавляем инструкцию
        compiler.addInstruction(new Instruction2(compiler,"LMT", Stream.of(
                trueOperand(),
                paramOrEmpty(2),
                paramOrEmpty(0),
                paramOrEmpty(1),
                emptyOperand(),
                emptyOperand(),
                res
        ).toList()));
        return res;
    }

}
