/*
 * Base of the visitors over a parsed structured-text program: the checker and the compiler. It
 * holds the compile context and the source, visits children by position, and reports errors to
 * the context at the line and column of a node or token. isValid tells whether this visitor has
 * reported none. Every node kind also has an overload visit(node) that its generated visit method
 * leads to, so a visitor can handle a kind by overriding either; the overloads themselves visit the
 * node's children.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.udi.TextProgramSource;
import unnamed.Diagnostics.ErrorCode;
import unnamed.Diagnostics.ErrorLevel;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * T is the value each visit returns. A node kind with no override of its own returns whatever
 * visitChildren combines from its children.
 */
public abstract class BaseCompiler<T> extends ParseOutputBaseVisitor<T> {

	/**
	 * Left protected so that subclasses can report through the same context and reach the project
	 * and module it holds.
	 */
	protected CompileContext compileContext;
	private TextProgramSource source;
	/**
	 * Counts only the errors reported through this visitor's reportError methods, so isValid says
	 * nothing of errors that other visitors sharing the context report.
	 */
	private int errorCount;

	protected BaseCompiler(CompileContext compileContext, TextProgramSource source) {
		this.compileContext = compileContext;
		this.source = source;
	}

	public TextProgramSource getSource() {
		return source;
	}

	/** Visits the i-th child of the node. */
	public T visitChild(int i, ParseTree node) {
		// The index i must be below node.getChildCount(). accept dispatches to the child's
		// generated visit method and from there to the matching visit(node) overload, so a
		// subclass override of either is reached.
		return node.getChild(i).accept(this);
	}

	public T compileChild(int i, ParseTree node) {
		// Passes straight on to visitChild; subclasses that compile rather than check can override
		// this entry point alone.
		return visitChild(i, node);
	}

	/** Reports an error at the first token of the node, or at the token of a terminal. */
	public void reportError(String message, ParseTree node) {
		// A rule node gives its start token and a terminal gives its symbol. Any other tree gives
		// null, and the error is then counted without a position.
		reportError(message, node instanceof ParserRuleContext rule ? rule.getStart()
			: node instanceof TerminalNode terminal ? terminal.getSymbol() : null);
	}

	public void reportError(Token token, String message) {
		// Takes the same arguments in the other order, so callers can pass the token first.
		reportError(message, token);
	}

	/** Reports an error at the token's line (kept 0-based) and column. */
	public void reportError(String message, Token token) {
		// With no token, the position is not updated before the report.
		if (token != null) {
			compileContext.getPositions().setPosition(source, token.getLine() - 1, token.getCharPositionInLine());
		}
		compileContext.report(new Diagnostics(compileContext, ErrorCode.PROGRAM_PARSE_ERROR, ErrorLevel.error, message));
		// Every report counts, with or without a token, so one reported error is enough for
		// isValid to turn false.
		errorCount++;
	}

	/** True while this visitor has reported no error. */
	public boolean isValid() {
		return errorCount == 0;
	}

	/** Whether work that goes beyond checking, such as offering to create tags, may go on. */
	boolean canContinue() {
		// The same as isValid here; a subclass may override it to allow further work despite
		// errors.
		return isValid();
	}

	/** The instructions made from the program; a visitor that makes none has none. */
	List<AbstractOperandBinding> getInstructions() {
		// Visitors that produce instruction bindings override this; the empty list is immutable.
		return Collections.emptyList();
	}

	/**
	 * The start-th instruction placed at the given character offset of the source, or null when
	 * there is none.
	 */
	public AdcInstruction getInstruction(int row, int start) {
		// Without a source or placed lists the result is null. The row is compared with each
		// list's offset, and only the first list with that offset is used.
		SortedSet<TextProgramSource.PlacedInstructionList> lists = source == null ? null : source.getPlacedInstructionLists();
		List<AdcInstruction> instructions = lists == null ? null : lists.stream()
			.filter(list -> list.getOffset() == row)
			.map(TextProgramSource.PlacedInstructionList::getInstructions)
			.findFirst().orElse(null);
		// For example, with a list at offset 120 holding three instructions, getInstruction(120,
		// 2) gives the third and getInstruction(120, 3) gives null.
		return instructions == null || start >= instructions.size() ? null : instructions.get(start);
	}

	/**
	 * The text of a string literal: the quotes removed and each $ escape replaced ($$, $', $L or
	 * $N for a line feed, $R, $T, $P, and $ with two hexadecimal digits).
	 */
	public String unquote(String text) {
		// The first and last characters are dropped whatever they are, so "'ab'" becomes ab. A
		// text shorter than two characters is used whole.
		String body = text.length() >= 2 ? text.substring(1, text.length() - 1) : text;
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < body.length(); i++) {
			char ch = body.charAt(i);
			// Plain characters, and a $ that is the last character of the body, are copied as they
			// are.
			if (ch != '$' || i + 1 >= body.length()) {
				result.append(ch);
				continue;
			}
			// The pre-increment consumes the escape character. Upper-casing it makes $n and $N
			// alike.
			char escape = Character.toUpperCase(body.charAt(++i));
			switch (escape) {
				case 'L', 'N' -> result.append('\n');
				case 'R' -> result.append('\r');
				case 'T' -> result.append('\t');
				case 'P' -> result.append('\f');
				// Escapes without a case of their own, such as $$ and $', fall through to here.
				default -> {
					// A hex pair is decoded only when both characters are hex digits. "$41" yields
					// the character with code 0x41. In "$4z" the 4 is not followed by a digit, so
					// 4 is copied and z is then copied by the next pass of the loop.
					if (Character.digit(escape, 16) >= 0 && i + 1 < body.length() && Character.digit(body.charAt(i + 1), 16) >= 0) {
						result.append((char) Integer.parseInt(body.substring(i, i + 2), 16));
						// Skips the second hex digit; the loop's own increment then moves past it.
						i++;
					} else {
						// Copies the escape character as written, not upper-cased, so $$ gives $
						// and $' gives a quote.
						result.append(body.charAt(i));
					}
				}
			}
		}
		return result.toString();
	}

	/** The program's value is that of its statement list; an empty program has none. */
	@Override public T visitProgram(ParseOutput.ProgramContext ctx) { return visit(ctx); }
	/**
	 * A program node with a single child yields defaultResult; with more children, child 0 gives
	 * the value.
	 */
	public T visit(ParseOutput.ProgramContext ctx) { return ctx.getChildCount() > 1 ? visitChild(0, ctx) : defaultResult(); }

	@Override public T visitBitAccess(ParseOutput.BitAccessContext ctx) { return visit(ctx); }
	/**
	 * Each overload from here on visits the node's children. ANTLR's default aggregateResult keeps
	 * the last child's result, so that result becomes the node's value unless a subclass overrides
	 * the overload.
	 */
	public T visit(ParseOutput.BitAccessContext ctx) { return visitChildren(ctx); }

	@Override public T visitArrayMemberAccess(ParseOutput.ArrayMemberAccessContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.ArrayMemberAccessContext ctx) { return visitChildren(ctx); }

	@Override public T visitMemberAccess(ParseOutput.MemberAccessContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.MemberAccessContext ctx) { return visitChildren(ctx); }

	@Override public T visitArrayAccess(ParseOutput.ArrayAccessContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.ArrayAccessContext ctx) { return visitChildren(ctx); }

	@Override public T visitQualifiedVariable(ParseOutput.QualifiedVariableContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.QualifiedVariableContext ctx) { return visitChildren(ctx); }

	@Override public T visitVariable(ParseOutput.VariableContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.VariableContext ctx) { return visitChildren(ctx); }

	@Override public T visitInlineCode(ParseOutput.InlineCodeContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.InlineCodeContext ctx) { return visitChildren(ctx); }

	@Override public T visitFunctionBlockCall(ParseOutput.FunctionBlockCallContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.FunctionBlockCallContext ctx) { return visitChildren(ctx); }

	@Override public T visitSystemInstruction(ParseOutput.SystemInstructionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.SystemInstructionContext ctx) { return visitChildren(ctx); }

	@Override public T visitStringFunction(ParseOutput.StringFunctionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.StringFunctionContext ctx) { return visitChildren(ctx); }

	@Override public T visitMathFunction(ParseOutput.MathFunctionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.MathFunctionContext ctx) { return visitChildren(ctx); }

	@Override public T visitCaseList(ParseOutput.CaseListContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.CaseListContext ctx) { return visitChildren(ctx); }

	@Override public T visitCaseValue(ParseOutput.CaseValueContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.CaseValueContext ctx) { return visitChildren(ctx); }

	@Override public T visitCaseRange(ParseOutput.CaseRangeContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.CaseRangeContext ctx) { return visitChildren(ctx); }

	@Override public T visitCaseStatement(ParseOutput.CaseStatementContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.CaseStatementContext ctx) { return visitChildren(ctx); }

	@Override public T visitRepeatStatement(ParseOutput.RepeatStatementContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.RepeatStatementContext ctx) { return visitChildren(ctx); }

	@Override public T visitForStatement(ParseOutput.ForStatementContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.ForStatementContext ctx) { return visitChildren(ctx); }

	@Override public T visitWhileStatement(ParseOutput.WhileStatementContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.WhileStatementContext ctx) { return visitChildren(ctx); }

	@Override public T visitConditionalBlock(ParseOutput.ConditionalBlockContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.ConditionalBlockContext ctx) { return visitChildren(ctx); }

	@Override public T visitWith(ParseOutput.WithContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.WithContext ctx) { return visitChildren(ctx); }

	@Override public T visitStringLiteral(ParseOutput.StringLiteralContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.StringLiteralContext ctx) { return visitChildren(ctx); }

	@Override public T visitFalseLiteral(ParseOutput.FalseLiteralContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.FalseLiteralContext ctx) { return visitChildren(ctx); }

	@Override public T visitTrueLiteral(ParseOutput.TrueLiteralContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.TrueLiteralContext ctx) { return visitChildren(ctx); }

	@Override public T visitTimeLiteral(ParseOutput.TimeLiteralContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.TimeLiteralContext ctx) { return visitChildren(ctx); }

	@Override public T visitRealLiteral(ParseOutput.RealLiteralContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.RealLiteralContext ctx) { return visitChildren(ctx); }

	@Override public T visitIntegerLiteral(ParseOutput.IntegerLiteralContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.IntegerLiteralContext ctx) { return visitChildren(ctx); }

	@Override public T visitParenthesizedExpression(ParseOutput.ParenthesizedExpressionContext ctx) { return visit(ctx); }
	/**
	 * Besides the inner expression, the parenthesized node's children include its parenthesis
	 * tokens; whatever the last of them yields is returned.
	 */
	public T visit(ParseOutput.ParenthesizedExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitEqualityExpression(ParseOutput.EqualityExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.EqualityExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitMultiplicativeExpression(ParseOutput.MultiplicativeExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.MultiplicativeExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitNotExpression(ParseOutput.NotExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.NotExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitXorExpression(ParseOutput.XorExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.XorExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitOrExpression(ParseOutput.OrExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.OrExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitAndExpression(ParseOutput.AndExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.AndExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitRelationalExpression(ParseOutput.RelationalExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.RelationalExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitPowerExpression(ParseOutput.PowerExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.PowerExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitNegatedPower(ParseOutput.NegatedPowerContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.NegatedPowerContext ctx) { return visitChildren(ctx); }

	@Override public T visitNegation(ParseOutput.NegationContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.NegationContext ctx) { return visitChildren(ctx); }

	@Override public T visitAdditiveExpression(ParseOutput.AdditiveExpressionContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.AdditiveExpressionContext ctx) { return visitChildren(ctx); }

	@Override public T visitAssignment(ParseOutput.AssignmentContext ctx) { return visit(ctx); }
	/**
	 * A subclass that overrides this overload is reached both through visitAssignment and through
	 * a direct call of visit with an assignment node.
	 */
	public T visit(ParseOutput.AssignmentContext ctx) { return visitChildren(ctx); }

	@Override public T visitContinueStatement(ParseOutput.ContinueStatementContext ctx) { return visit(ctx); }
	public T visit(ParseOutput.ContinueStatementContext ctx) { return visitChildren(ctx); }

	@Override public T visitExitStatement(ParseOutput.ExitStatementContext ctx) { return visit(ctx); }
	/**
	 * Like continue, exit gets no handling of its own here; a visitor that has to act on it must
	 * override this overload or visitExitStatement.
	 */
	public T visit(ParseOutput.ExitStatementContext ctx) { return visitChildren(ctx); }
}
