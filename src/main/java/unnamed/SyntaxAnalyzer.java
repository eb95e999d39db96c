/*
 * The first pass of the ladder compiler: it reads a ladder program rung by rung and makes one
 * DataModelItem per rung with the rung's instructions from left to right. A rung is logic when it
 * runs: it is enabled and holds an instruction.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SyntaxAnalyzer {

    private final Program program;

    public SyntaxAnalyzer(Program program) {
        this.program = program;
    }

    public List<DataModelItem> analyze(DefaultProgramFactory factory) {
        List<DataModelItem> items = new ArrayList<>();
        List<AdcRllRung> rungs = factory.getRungs();
        for (int i = 0; i < rungs.size(); ++i) {
            AdcRllRung rung = rungs.get(i);
            List<AdcInstruction> instructions = rung.getElements().stream()
                    .filter(Objects::nonNull)
                    .map(AdcRllElement::getInstruction)
                    .filter(Objects::nonNull)
                    .toList();
            items.add(new DataModelItem(i, instructions, rung.isExecutable()));
        }
        ErrorLogger.log(ErrorLogger.COMPILER, program.getTaskName() + ": " + items.size() + " rungs");
        return items;
    }
}
