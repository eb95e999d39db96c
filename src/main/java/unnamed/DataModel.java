/*
 * The compiler's model of one rung of a ladder program: its index in the program and its
 * instructions from left to right. A logic rung is one that runs, so only those are turned into
 * code; the ladder program keeps a copy of the models of its last compile.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.List;

public interface DataModel {

    int getRungIndex();

    List<AdcInstruction> getInstructions();

    boolean isLogic();
}
