/*
 * Wraps a statement whose encoding is handed to a factory. The node passes no parameters to its
 * superclass but reports the argument count given at construction. encode passes its instruction's
 * operands to the factory and appends whatever statement the factory returns.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.Collections;

public class StatementBlock extends OperandNode {
    @FunctionalInterface
    public interface StatementFactory {
        AbstractOperandBinding createStatement(AdcInstruction i);
    }
    
    private StatementFactory factory;
    private int argCount;
    
    public StatementBlock(ProgramCompiler pc, int code, StatementFactory f, int numArgs) {
        super(pc, code, 0, Collections.emptyList());
        factory = f;
        argCount = numArgs;
    }
    
    @Override
    public int paramCount() { return argCount; }
    
    @Override
    public Expr encode(Expr p0) {
        compiler.addInstruction(factory.createStatement(getInstruction().getOperands()));
        return this;
    }
    
    @Override
    public int[] shape(CompileContext p) { return null; }
}
