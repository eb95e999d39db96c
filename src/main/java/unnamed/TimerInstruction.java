/*
 * Compiles TMD as two instructions: a CPY that copies the first two inputs into TP fields 0 and 1,
 * then a TMD reading fields 0 to 3. The constructor also reports a loop diagnostic for the
 * preset's name. validate adds a preset check at index 1 to the base errors. emit returns the node
 * itself, not a receiver.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_TMD;
import com.renlalio.common.model.structures.PDSDefinitions;

import java.util.List;

import org.antlr.v4.runtime.Token;

/**
 * Обрабатывает TMD.
 */
public class TimerInstruction extends PresetBase {

    /**
     * @param parser родительский обработчик
     * @param node   лексема
     * @param preset стандартные настройки
     * @param params параметры
     */
    public TimerInstruction(ProgramCompiler parser, Token node, Expr preset, List<Expr> params) {
        super(parser, node, preset, params);
        // Reported during construction, before validate or emit run.
        parser.reportLoopDiagnostic(node, preset.getName());
    }

    @Override
    public List<String> validate() {
        // checkPreset receives index 1 and the base error list; its return is the full result.
        return checkPreset(1,super.validate());
    }

    @Override
    public Expr emit(Expr left) {
        // Вывешиваем выходные параметры
        resolveSelf(left);
        // Тип инструкции
        setInstruction(AdcInst_TMD::new);
        // Присутствующие поля PDS
        Expr tm = presets.get(PDSDefinitions.PDS.TP.getMemberName(0)),
             tp = presets.get(PDSDefinitions.PDS.TP.getMemberName(1)),
             td = presets.get(PDSDefinitions.PDS.TP.getMemberName(2)),
             ct = presets.get(PDSDefinitions.PDS.TP.getMemberName(3));
        // Inputs 0 and 1 must both exist; they are copied into tm and tp in that order.
        List<Expr> in = resolveParams();
        // Создаем и добавляем инструкцию
        compiler.addInstruction(new Instruction2(compiler, "CPY", List.of(
                new ConstantElement(compiler, 32),
                trueOperand(),
                zeroOperand(),
                new ConstantElement(compiler, 2),
                in.get(0),
                tm,
                in.get(1),
                tp
        )));
        // Added after the CPY, so tm and tp hold the copied inputs; the CPY count operand 2
        // matches its two input/field pairs.
        compiler.addInstruction(new Instruction2(compiler, "TMD", List.of(
                new ScanStringElement(compiler, this,1,32),
                tm,
                zeroOperand(),
                zeroOperand(),
                td,
                tp,
                ct
        )));
        // Returns the node itself; the receiver from resolveSelf is not passed on.
        return this;
    }

}
