/*
 * Compiles a CNTRL call into a single instruction. The constructor maps the token type to a mode
 * from 0 to 3 and stores the upper-cased text. emit then adds one CNTRL record holding the scan
 * string, a true operand, the mode, five flag parameters and fixed trailing operands. Since
 * dataType is 0, no receiver is produced and the caller's expression passes through unchanged.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_CNTRL;

import java.util.List;
import java.util.stream.Stream;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Обрабатывает CNTRL.
 */
public class CntrlInstruction extends ArrayParamNode {

    private int mode;
    private String text;

    /**
     * @param parser  родительский обработчик
     * @param trigger лексема
     * @param type    тип обработки
     * @param text    текст
     * @param flags   параметры
     */
    public CntrlInstruction(ProgramCompiler parser, TerminalNode trigger, int type, String text, List<Expr> flags) {
        super(parser, trigger, flags, null);
        // Token types 120, 121 and 122 map to modes 0, 1 and 2; any other type falls to mode 3.
        switch (type) {
            case 120:
                mode = 0;
                break;
            case 121:
                mode = 1;
                break;
            case 122:
                mode = 2;
                break;
            default:
                mode = 3;
        }
        // text must be non-null, or toUpperCase throws here.
        this.text = text.toUpperCase();
        // Без данных
        dataType = 0;
    }

    @Override
    public Expr emit(Expr left) {
        final String name = "CNTRL";
        // Тип инструкции
        setInstruction(AdcInst_CNTRL::new);
        // Создаем инструкцию
        compiler.addInstruction(new Instruction2(compiler,name, Stream.of(
                new ScanStringElement(compiler, this,1,32),
                trueOperand(),
                // Опции
                new ConstantElement(compiler, mode),
                paramOrEmpty(0),
                paramOrEmpty(1),
                paramOrEmpty(2),
                paramOrEmpty(3),
                paramOrEmpty(4),
                zeroOperand(),
                zeroOperand(),
                emptyOperand(),
                zeroOperand()
        ).toList()));
        // Nothing is resolved for a receiver, so whatever the caller passed, null included, is
        // returned as is.
        return left;
    }

}
