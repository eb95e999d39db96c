/*
 * Compiles CTU, CTD and CTUD counters into two instructions: a CPY that copies the inputs into the
 * counter's PDS fields, then a CNT that reads those fields. direction selects the PDS layout, and
 * the member indices differ between layouts. The fetched fields are kept in locals so that CNT
 * reuses the same field expressions, with empty operands for a direction that is absent. emit
 * returns the node itself, not the receiver.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_CNT;
import com.renlalio.common.model.structures.PDSDefinitions;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;

/**
 * Обрабатывает CTU, CTD и CTUD.
 */
public class CountInstruction extends PresetBase {

    // Режим
    private Boolean direction;

    /**
     * @param parser    родительский обработчик
     * @param node      лексема
     * @param preset    стандартные настройки
     * @param params    параметры
     * @param direction true - CTU, false - CTD, null - CTUD
     */
    public CountInstruction(ProgramCompiler parser, Token node, Expr preset, List<Expr> params, Boolean direction) {
        super(parser, node, preset, params);
        // Boxed so that null can stand for CTUD; every later use tests for null before unboxing.
        this.direction = direction;
    }

    @Override
    public Expr emit(Expr left) {
        // Вывешиваем выходные параметры
        resolveSelf(left);
        // Тип инструкции
        setInstruction(AdcInst_CNT::new);
        // Тип PDS
        var type = direction == null ? PDSDefinitions.PDS.CTUD : direction ? PDSDefinitions.PDS.CTU : PDSDefinitions.PDS.CTD;
        // Присутствующие поля PDS
        Expr
                // Текущее и предустановленное значение
                cv = presets.get(type.getMemberName(direction == null ? 4 : 2)),
                pd = presets.get(type.getMemberName(direction == null ? 7 : 4)),
                // CU
                cu = null,
                cu_r = null,
                cu_ce = null,
                // CD
                cd = null,
                cd_r = null,
                cd_ce = null;
        // Входные параметры
        List<Expr> in = resolveParams();
        // Список для инструкции CPY
        List<Expr> copy = new ArrayList<>(List.of(
                new ConstantElement(compiler, direction == null ? 56 : 40),
                trueOperand(),
                zeroOperand(),
                new ConstantElement(compiler, direction == null ? 5 : 3)));
        // CTU
        if (direction == null || direction) {
            // The CPY count operand equals the number of input/field pairs appended here: CTUD
            // adds cu, cu_r, cd, cd_r and cv (5), while CTU or CTD adds three.
            copy.add(in.get(0));
            copy.add(cu = presets.get(type.getMemberName(0)));
            // Отличается у CTUD
            int index = direction == null ? 2 : 1;
            // For CTU the second input and member sit at index 1. In CTUD index 1 belongs to the
            // down input, so index 2 is used.
            copy.add(in.get(index));
            copy.add(cu_r = presets.get(type.getMemberName(index)));
            // This field is fetched but not copied; only CNT references it, as its last or
            // second-to-last operand.
            cu_ce = presets.get(type.getMemberName(direction == null ? 5 : 3));
        }
        // CTD
        if (direction == null || !direction) {
            // Отличается у CTUD
            int index = direction == null ? 1 : 0;
            // The first CTD pair is at index 0, but at 1 for CTUD; the second pair is at 1, but at
            // 3 for CTUD.
            copy.add(in.get(index));
            copy.add(cd = presets.get(type.getMemberName(index)));
            // Отличается у CTUD
            index = direction == null ? 3 : 1;
            copy.add(in.get(index));
            copy.add(cd_r = presets.get(type.getMemberName(index)));
            cd_ce = presets.get(type.getMemberName(direction == null ? 6 : 3));
        }
        // CPY
        copy.add(in.get(direction == null ? 4 : 2));
        // The last input (index 2, or 4 for CTUD) is paired with cv, so the current value is
        // loaded before CNT runs.
        copy.add(cv);
        // CPY is added before CNT, so the fields already hold the copied inputs when the counter
        // reads them.
        compiler.addInstruction(new Instruction2(compiler,"CPY",copy));
        // CNT
        List<Expr> cnt = new ArrayList<>();
        cnt.add(new ScanStringElement(compiler,this,1,32));
        // Fields of an absent direction stay null and are replaced by the node's cached empty
        // operand.
        cnt.add(cu != null ? cu : emptyOperand());
        cnt.add(cd != null ? cd : emptyOperand());
        cnt.add(cd_r != null ? cd_r : emptyOperand());
        cnt.add(cv);
        cnt.add(new ConstantElement(compiler, 0));
        cnt.add(cv);
        cnt.add(pd);
        cnt.add(emptyOperand());
        cnt.add(emptyOperand());
        cnt.add(emptyOperand());
        cnt.add(new ConstantElement(compiler, 1));
        cnt.add(cu_r != null ? cu_r : emptyOperand());
        cnt.add(cd_ce != null ? cd_ce : emptyOperand());
        cnt.add(cu_ce != null ? cu_ce : emptyOperand());
        // Создаем и добавляем инструкцию
        compiler.addInstruction(new Instruction2(compiler,"CNT", cnt));
        // Returns the node itself; the receiver from resolveSelf is not passed on.
        return this;
    }

}
