/*
 * Parses the text of a structured-text program into a ParseOutput tree. Syntax errors go to the
 * ErrorCollector and, with their line and column, to the program's messages; the tree is valid
 * only when there were none. literals is the token vocabulary, whose literal names are the names
 * of the built-in functions.
 */
package unnamed;

import com.renlalio.common.model.udi.TextProgramSource;
import unnamed.Diagnostics.ErrorCode;
import unnamed.Diagnostics.ErrorLevel;

import java.io.IOException;
import java.io.StringReader;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Vocabulary;

public class ProgramParser {

	public static final Vocabulary literals = ParseOutput.VOCABULARY;

	private final Program context;
	private final TextProgramSource source;
	private final ErrorCollector errors;
	private final ParseOutput parser;

	/**
	 * @param program the text to parse, the source's content
	 */
	public ProgramParser(Program context, TextProgramSource source, String program, ErrorCollector errors) throws IOException {
		this.context = context;
		this.source = source;
		this.errors = errors;
		TextGrammarLexer lexer = new TextGrammarLexer(CharStreams.fromReader(new StringReader(program)));
		lexer.removeErrorListeners();
		lexer.addErrorListener(errors);
		parser = new ParseOutput(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(errors);
	}

	public ParseOutput.ProgramContext parse() {
		ParseOutput.ProgramContext tree = parser.program();
		for (ErrorCollector.SyntaxError error : errors.getErrors()) {
			context.getPositions().setPosition(source, error.getLine() - 1, error.getColumn());
			context.report(new Diagnostics(context, ErrorCode.PROGRAM_PARSE_ERROR, ErrorLevel.error, error.getMessage()));
		}
		return tree;
	}

	public boolean isValid() {
		return errors.isEmpty();
	}
}
