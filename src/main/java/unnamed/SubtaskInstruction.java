/*
 * Calls a subprogram. It binds the boolean input, looks up the called program, obtains its
 * compiled result and links caller and callee with ProgramLink children. Recursive calls and call
 * chains deeper than 4 are rejected by throwing a Diagnostics.
 */
package unnamed;

import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.tag.ParamTag;
import unnamed.Diagnostics.ErrorCode;
import unnamed.Diagnostics.ErrorLevel;

public abstract class SubtaskInstruction extends AbstractPortInstruction {

    private ParseResult result;
    private ProgramSource programSource; 
    private String subtaskName;
    private int callDepth;

	SubtaskInstruction(Program ctx, String name, AdcInstruction inst, 
			AssignmentTarget model, OperandHolder dop) 
	{
		super(ctx, name, inst, dop);
		
		// Boolean input
		bindInput(1, dop, OperandCategory.CAT_BOOLEAN_IN);
        
	    dop = getOperand(1);
	    // An input that is neither a bit nor an array tag is bound, merged with the result and
	    // rebound to slot 1, and the merged operand becomes the default.
	    if(!(dop instanceof BitOperand) && !(dop instanceof ArrayTagBinding)) {
	    	OperandHolder p = bindOperand(dop, 0);
	    	dop = mergeOperands(dop, p);
	    	bindInput(1, dop, OperandCategory.CAT_BOOLEAN_IN);
	    }
	    setDefaultOperand(dop);
        
        // Get associated program
        AdcJumpInstruction ci = (AdcJumpInstruction)inst;
        // Without a program source the error is reported, and the callee, program source and name
        // stay null.
        if(!ci.existsProgramSource()) {
        	ctx.report(ErrorCode.SUBTASK_NOT_FOUND, ci.getDefinitionName());
        	return;
        }
        
        ProgramLink pl = new ProgramLink(ctx, this, ci, dop);
        addPrimaryChild(pl);
        initSubtask(ctx, name, ci.getName(), ci.getProgramSource(), model);
		addSecondaryChild(new ProgramLink(ctx, ci, this, dop));
	}
	
    private void initSubtask(Program ctx, String ni, String n, ProgramSource s, 
    		AssignmentTarget m) 
    {
        this.programSource = s;
        this.subtaskName = n;
        // The context is cast to ParseResult, which supplies the callee compiled for this source
        // and target.
        this.result = ((ParseResult)ctx).getOrCompileUdi(s, m);
        if(result.isRecursive())
            throw new Diagnostics(ctx, ErrorCode.RECURSIVE_CALL, ErrorLevel.error, getName(), n);
        if(result.getDepth() > 4)
            throw new Diagnostics(ctx, ErrorCode.MAX_CALL_DEPTH_EXCEEDED, 
            		ErrorLevel.error, 4);

        // Three more links to the callee are added, two primary and one secondary, all carrying
        // the default operand set above.
        OperandHolder op = getDefaultOperand();
        ProgramLink pl = new ProgramLink(ctx, this, result, op);
        addPrimaryChild(pl);

        pl = new ProgramLink(ctx, result, null, op);
        addPrimaryChild(pl);
        pl = new ProgramLink(result, ctx, null, op);
        addSecondaryChild(pl);
    }
	
	public abstract long getParamValue(ParamTag t);

    /** Saves the given call depth. */
    public void setCallDepth(int value) { callDepth = value; }
    int getCallDepth() { return callDepth; }
    public ProgramSource getProgramSource() { return programSource; }
    public ParseResult getCallee() { return result; }
    public String getSubtaskName() { return subtaskName; }
}
