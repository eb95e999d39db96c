/*
 * Compiles SR and RS latches. A CPY moves the two inputs into the S and R fields of the chosen PDS
 * layout. SET and RST instructions then each pair one of those fields with the third field. For SR
 * the RST pair is added first and SET second, for RS the reverse. No receiver is resolved, and the
 * node itself is returned.
 */
package unnamed;

import com.renlalio.common.model.structures.PDSDefinitions;

import java.util.List;

import org.antlr.v4.runtime.Token;

/**
 * Обрабатывает SR и RS.
 */
public class ShiftRegisterInstruction extends PresetBase {

    // Режим
    private boolean srMode;

    /**
     * @param parser родительский обработчик
     * @param node   лексема
     * @param preset стандартные настройки
     * @param params параметры
     * @param srMode true - SR, false - RS
     */
    public ShiftRegisterInstruction(ProgramCompiler parser, Token node, Expr preset, List<Expr> params, boolean srMode) {
        super(parser, node, preset, params);
        this.srMode = srMode;
    }

    @Override
    public Expr emit(Expr left) {
        // Тип PDS
        var type = srMode ? PDSDefinitions.PDS.SR : PDSDefinitions.PDS.RS;
        // Присутствующие поля PDS
        Expr s  = presets.get(type.getMemberName(0)),
             r  = presets.get(type.getMemberName(1)),
             to = presets.get(type.getMemberName(2));
        // Inputs 0 and 1 must exist; they are copied into s and r, with the count operand 2
        // matching the two pairs.
        List<Expr> in = resolveParams();
        // Создаем и добавляем инструкцию
        compiler.addInstruction(new Instruction2(compiler, "CPY",List.of(
                new ConstantElement(compiler, 32),
                trueOperand(),
                zeroOperand(),
                new ConstantElement(compiler, 2),
                in.get(0),
                s,
                in.get(1),
                r
        )));
        // БЛоки SET и RST в нужном порядке
        String[] names = {"SET", "RST"};
        Expr[] targets = {s, r};
        // Example: srMode true gives index 1, so RST on r is added first, then SET on s.
        int index = srMode ? 1 : 0;
        compiler.addInstruction(new Instruction2(compiler,names[index], List.of(
                targets[index],
                to
        )));
        compiler.addInstruction(new Instruction2(compiler,names[1 - index], List.of(
                targets[1 - index],
                to
        )));
        return this;
    }

}
