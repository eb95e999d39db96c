/*
 * The text area of the structured-text editor, over an EditHistory of one program source. The text
 * is checked as it is typed (when the history's CHECK option is on) by the structured-text checker,
 * whose messages become the area's parser notices, shown in the gutter and the error strip, and
 * whose tag blocks go to the history. The debugger's program counter line is highlighted, and while
 * monitoring the values of the tags named on each visible line are drawn after its text.
 */
package com.renlalio.apps.pac.editor.stext;

import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.udi.TextProgramSource;
import com.renlalio.common.model.udi.TextProgramSource.BlockInfo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;

import unnamed.Diagnostics;
import unnamed.ParseResult;
import unnamed.ProgramAnalyzer;

@SuppressWarnings("serial")
public class SourceTextArea extends RSyntaxTextArea implements EditHistory.HistoryListener {

	private static final Color PROGRAM_COUNTER_COLOR = new Color(255, 255, 150);
	private static final Color MONITOR_COLOR = new Color(0, 110, 0);

	private final TextProgramSource source;
	private final SourceChecker checker = new SourceChecker();
	private boolean checking = true;
	private Object programCounterHighlight;
	/** Gives the monitored value of a tag by name, or null when there is none; null when not monitoring. */
	private Function<String, Object> monitorValues;

	public SourceTextArea(TextProgramSource source) {
		super(new EditHistory(source));
		this.source = source;
		setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_DELPHI);
		setCodeFoldingEnabled(true);
		setEditable(source.isEditable());
		addParser(checker);
		getEditHistory().addListener(this);
		setCaretPosition(0);
	}

	public EditHistory getEditHistory() {
		return (EditHistory) getDocument();
	}

	public TextProgramSource getTextSource() {
		return source;
	}

	public TextProgramSource getTextProgramSource() {
		return source;
	}

	public ProgramSource getProgramSource() {
		return source;
	}

	/**
	 * True when the source is not one of the open project's, as a library task's shown on its own.
	 */
	public boolean isDetached() {
		return AdcSystem.getProject() == null || !AdcSystem.getProject().getProgramSources().contains(source);
	}

	/** Checks the text again and redraws it. */
	public void refreshHighlights() {
		forceReparsing(checker);
		repaint();
	}

	/**
	 * While true the text is not checked; setting it false checks the text as it now stands.
	 */
	public void setSearchInProgress(boolean inProgress) {
		checking = !inProgress;
		if (!inProgress) {
			forceReparsing(checker);
		}
	}

	/**
	 * Puts the caret at the line and column (both from 1; a column past the line's end stops at it)
	 * and scrolls it into view.
	 */
	public void scrollToLine(int row, int column) {
		try {
			int line = Math.max(0, Math.min(row - 1, getLineCount() - 1));
			int start = getLineStartOffset(line);
			int end = getLineEndOffset(line) - (line < getLineCount() - 1 ? 1 : 0);
			setCaretPosition(Math.min(start + Math.max(column - 1, 0), end));
			Rectangle r = modelToView2D(getCaretPosition()).getBounds();
			scrollRectToVisible(r);
		} catch (BadLocationException e) {
			// the line is always in range
		}
	}

	/**
	 * Takes over the other area's text, with its caret, as changes of this one.
	 */
	public void copyFrom(SourceTextArea other) {
		setText(other.getText());
		setCaretPosition(Math.min(other.getCaretPosition(), getDocument().getLength()));
	}

	void setMonitorValues(Function<String, Object> monitorValues) {
		this.monitorValues = monitorValues;
		repaint();
	}

	@Override
	public void historyChanged(EditHistory history) {
		int row = history.getProgramCounter();
		if (programCounterHighlight != null) {
			removeLineHighlight(programCounterHighlight);
			programCounterHighlight = null;
		}
		if (row >= 0 && row < getLineCount()) {
			try {
				programCounterHighlight = addLineHighlight(row, PROGRAM_COUNTER_COLOR);
			} catch (BadLocationException e) {
				// row is in range
			}
		}
	}

	@Override
	public void validationRequested(EditHistory history) {
		forceReparsing(checker);
	}

	/**
	 * Draws "name = value" for each tag named on a visible line after the line's text.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Function<String, Object> values = monitorValues;
		if (values == null) {
			return;
		}
		Rectangle clip = getVisibleRect();
		int first = viewToModel2D(clip.getLocation());
		int last = viewToModel2D(new java.awt.Point(clip.x + clip.width, clip.y + clip.height));
		Map<Integer, StringBuilder> lines = new LinkedHashMap<>();
		try {
			for (BlockInfo block : getEditHistory().getTagBlocks()) {
				if (block.getStart() < first || block.getStart() > last) {
					continue;
				}
				Object value = values.apply(block.getName());
				if (value != null) {
					StringBuilder text = lines.computeIfAbsent(getLineOfOffset(block.getStart()), l -> new StringBuilder());
					if ((", " + text).indexOf(", " + block.getName() + " =") < 0) {
						text.append(text.length() == 0 ? "" : ", ").append(block.getName()).append(" = ").append(value);
					}
				}
			}
			g.setColor(MONITOR_COLOR);
			g.setFont(getFont().deriveFont(java.awt.Font.ITALIC));
			for (Map.Entry<Integer, StringBuilder> line : lines.entrySet()) {
				int end = getLineEndOffset(line.getKey()) - (line.getKey() < getLineCount() - 1 ? 1 : 0);
				Rectangle r = modelToView2D(end).getBounds();
				g.drawString("    " + line.getValue(), r.x, r.y + getFontMetrics(getFont()).getAscent());
			}
		} catch (BadLocationException e) {
			// the blocks lie in the text
		}
	}

	/**
	 * Checks the text as the commit does, without asking for undefined tags: its messages become
	 * notices on their lines, and its tag blocks go to the history.
	 */
	private class SourceChecker extends AbstractParser {

		private final DefaultParseResult result = new DefaultParseResult(this);

		@Override
		public org.fife.ui.rsyntaxtextarea.parser.ParseResult parse(RSyntaxDocument doc, String style) {
			result.clearNotices();
			EditHistory history = (EditHistory) doc;
			if (!checking || !history.hasOption(EditHistory.Option.CHECK)) {
				return result;
			}
			try {
				AssignmentTarget module = source.getProgramModule();
				ParseResult context = ErrorDialogs.createParseResult(module);
				ProgramAnalyzer.TagBlockAnalyzer analyzer = new ProgramAnalyzer.TagBlockAnalyzer(context, history, false);
				analyzer.parseTagBlocks(source, history.getText());
				for (Diagnostics d : analyzer.getErrors()) {
					int[] position = d.getPosition();
					int line = position == null || position.length == 0 ? 0 : position[0];
					result.addNotice(new DefaultParserNotice(this, d.getMessage(), line));
				}
				history.setTagBlocks(analyzer.getTagBlocks());
			} catch (RuntimeException e) {
				result.setError(e);
			}
			return result;
		}
	}
}
