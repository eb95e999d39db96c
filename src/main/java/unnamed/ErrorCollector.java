/*
 * Collects the syntax errors that the structured-text lexer and parser report, each with the line
 * (1-based) and column where it was found.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

public class ErrorCollector extends BaseErrorListener {

	/** One syntax error */
	public static class SyntaxError {
		private final int line;
		private final int column;
		private final String message;

		SyntaxError(int line, int column, String message) {
			this.line = line;
			this.column = column;
			this.message = message;
		}

		public int getLine() {
			return line;
		}

		public int getColumn() {
			return column;
		}

		public String getMessage() {
			return message;
		}
	}

	private final List<SyntaxError> errors = new ArrayList<>();

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		errors.add(new SyntaxError(line, charPositionInLine, msg));
	}

	public List<SyntaxError> getErrors() {
		return errors;
	}

	public boolean isEmpty() {
		return errors.isEmpty();
	}
}
