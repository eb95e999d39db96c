/*
 * Compiles PKS. validate requires the third parameter to be a TagElement with a constant
 * value. emit builds one PKS record: the receiver, the first parameter padded by 15 empties, the
 * second parameter padded by 15 empties, and that constant count padded by 15 zeros. The receiver
 * is a new string operand unless the caller provides one, and cacheOrSupply keeps it fixed across
 * calls.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_PKS;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Обрабатывает PKS.
 */
public class PackDecimalInstruction extends OperandNode {

    public PackDecimalInstruction(ProgramCompiler parser, TerminalNode node, List<Expr> params) {
        super(parser, node, params);
        // Результатом является строка
        dataType = 113;
    }

    @Override
    public List<String> validate() {
        List<String> errors = super.validate();
        Expr count = resolveParams().get(2);
        if (!(count instanceof TagElement el) || el.constantValue() == null)
            errors.add("number of decimal points must be a constant");
        return errors;
    }

    @Override
    public Expr emit(Expr left) {
        // The supplier runs only when no receiver is stored yet and none is passed in.
        Expr res = cacheOrSupply(left, () -> new StrOperand(compiler,new NamedVar(compiler.getSettings(),new String(new char[15]))));
        setInstruction(AdcInst_PKS::new);
        // The count is unwrapped from the TagElement's constant value to an int, relying on
        // validate having rejected a non-constant one.
        List<Expr> params = resolveParams();
        Expr zero = zeroOperand();
        // zero and empty are cached instances reused for all padding slots; the groups flatten to
        // 8 + 15 + 1 + 15 + 1 + 15 = 55 operands.
        Expr empty = emptyOperand();
        // Создаем и добавляем инструкцию
        compiler.addInstruction(new Instruction2(compiler, "PKS", Stream.of(List.of(
                new ScanStringElement(compiler, this,1,32),
                trueOperand(),
                // Опции
                new ConstantElement(compiler, 0),
                zero,
                zero,
                new ConstantElement(compiler, 16),
                // Приемник
                res,
                params.get(0)),
                Collections.nCopies(15, empty),
                List.of(
                params.get(1)),
                Collections.nCopies(15, empty),
                List.of(
                new ConstantElement(compiler, ((Number)((TagElement)params.get(2)).constantValue()).intValue())),
                Collections.nCopies(15, zero)
        ).flatMap(List::stream).map(p -> (Expr) p).toList()));
        return res;
    }

}
