/*
 * Parses structured text source, then runs a visitor over the parse tree. parseProgram stores the
 * parser and the tree it produced, and visitResult visits that stored tree, so subclasses call
 * them in that order. TagBlockAnalyzer runs a checker to collect tag blocks, while ModelAnalyzer
 * checks the program, then compiles it and keeps the guard of the result.
 */
package unnamed;

import com.renlalio.common.model.ProjectIdentity;
import com.renlalio.common.model.udi.TextProgramSource;
import com.renlalio.common.model.udi.TextProgramSource.BlockInfo;
import unnamed.Diagnostics.ErrorCode;
import unnamed.Diagnostics.ErrorLevel;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import javax.swing.text.AbstractDocument;

public abstract class ProgramAnalyzer extends BaseProgram {
	
	// Top-level program model
	private ProjectIdentity model;
	private int[] indexes;
	
	// Parser state
	private ProgramParser p;
	private ParseOutput.ProgramContext r;

	public static class TagBlockAnalyzer extends ProgramAnalyzer {

		private boolean m;
		private TreeSet<BlockInfo> b;
		private AbstractDocument d;
		
		/** Creates an analyzer without a document */
		public TagBlockAnalyzer(Program ctx, boolean m) {
			super(ctx);
			this.m = m;
		}
		
		/** Creates an analyzer for the given document */
		public TagBlockAnalyzer(Program ctx, AbstractDocument d, boolean m) {
			super(ctx);
			this.d = d;
			this.m = m;
		}
		
		/**
		 * After this call getTagBlocks returns a set, which is empty when parsing failed.
		 */
		public boolean parseTagBlocks(TextProgramSource src, String pn) {
            if(parseProgram(src, pn)) {
            	StructuredTextChecker p = new StructuredTextChecker(context, src, d, m);
            	visitResult(p);
            	b = p.getTagBlocks();
            	return p.isValid();
            }
            else {
            	b = new TreeSet<BlockInfo>();
            	return false;
            }
		}

		public TreeSet<BlockInfo> getTagBlocks() {
			return b;
		}

		public List<Diagnostics> getErrors() {
			return context.getErrorList();
		}
	}
	
	public static class ModelAnalyzer extends ProgramAnalyzer {

		// Results
		private ProgramCompiler i;
		private ActionGroup g;

		public ModelAnalyzer(Program ctx) {
			super(ctx);
		}
		
		public boolean parseSource(TextProgramSource src, String pn) {

			if(parseProgram(src, pn)) {
            	// Check for tentative errors
            	Program ctx = context.createCopy();
            	StructuredTextChecker p = new StructuredTextChecker(ctx, src, false);
            	visitResult(p);
            	
            	if(p.isValid()) {
	        		// Compile the program
        			i = new ProgramCompiler(context, src);
					GuardedElement e = (GuardedElement)visitResult(i);
					// A null visit result, which visitResult gives on any exception, leaves no
					// guard.
					g = e == null ? null : e.getGuard();
					
					return true;
            	}
			}

        	return false;
		}
		
		/**
		 * Valid only after parseSource has returned true, as i is set there.
		 */
		public List<AbstractOperandBinding> getTags() {
			return i.getInstructions();
		}
		
		public void applyTag(AbstractOperandBinding tag, boolean mode) {
			if(g != null)
				g.evaluate(tag, mode);
		}
		
		/**
		 * The guard moves from src to this analyzer and src is cleared, so the guard ends up held
		 * by only one analyzer.
		 */
		public void mergeFrom(ModelAnalyzer src) {
			if(g != null)
				g.absorb(null, src.g);
			else
				g = src.g;
			src.g = null;
		}
	}
	
	public ProgramAnalyzer(Program ctx) {
		super(ctx);
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	boolean parseProgram(
			TextProgramSource src, 
			String pn)
	{
	    // An IOException is only printed, while any other exception is reported as a parse error;
	    // both paths return false.
	    try {
            ErrorCollector el = new ErrorCollector();
            p = new ProgramParser(context, src, pn, el);
			r = p.parse();
			
			return p.isValid();
		} catch (IOException e) {
            e.printStackTrace();
		} catch(Exception e) {
			context.report(new Diagnostics(context, ErrorCode.PROGRAM_PARSE_ERROR, 
 				  ErrorLevel.error, e.getMessage()));
		}
		return false;
	}
	
	<T> T visitResult(BaseCompiler<T> p) {
		try {
			return (T)p.visit(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void setModel(ProjectIdentity m, int... i) {
		this.model = m;
		this.indexes = i;
	}

	@Override
	public ProjectIdentity getModel() {
		return model;
	}

	@Override
	public int[] getIndexes() {
		return indexes;
	}
}
