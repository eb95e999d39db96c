/*
 * The DataModel that the syntax pass makes for each rung. A clone holds its own list of the same
 * instructions, so a copy handed on is not changed by later work on the original.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.ArrayList;
import java.util.List;

public class DataModelItem implements DataModel, Cloneable {

    private final int rungIndex;
    private List<AdcInstruction> instructions;
    private final boolean logic;

    public DataModelItem(int rungIndex, List<AdcInstruction> instructions, boolean logic) {
        this.rungIndex = rungIndex;
        this.instructions = instructions;
        this.logic = logic;
    }

    @Override
    public int getRungIndex() {
        return rungIndex;
    }

    @Override
    public List<AdcInstruction> getInstructions() {
        return instructions;
    }

    @Override
    public boolean isLogic() {
        return logic;
    }

    @Override
    public Object clone() {
        try {
            DataModelItem copy = (DataModelItem) super.clone();
            copy.instructions = new ArrayList<>(instructions);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
