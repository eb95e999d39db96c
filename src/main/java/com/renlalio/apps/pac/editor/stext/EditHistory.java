/*
 * The document of the structured-text editor. Beside the text it keeps the instruction lists
 * placed in it, each at the character offset of the call that it belongs to, so that the checker
 * can read the instructions of a call while the text is being edited. It also keeps the history of
 * the text against its program source: the text as last committed (each commit a snapshot whose
 * undo makes the text before it the committed one again and whose redo applies it again; the text
 * shown stays, and differs then from the committed one), whether the project was saved since, the
 * tag blocks the last check found, and the line of the debugger's program counter. Listeners hear
 * of every change of that state.
 */
package com.renlalio.apps.pac.editor.stext;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.udi.TextProgramSource;
import com.renlalio.common.model.udi.TextProgramSource.BlockInfo;
import com.renlalio.common.model.udi.TextProgramSource.PlacedInstructionList;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

public class EditHistory extends RSyntaxDocument {

	/** What the history does beside keeping the text: CHECK checks the text as it is typed. */
	public enum Option {
		CHECK
	}

	/** Hears of the history's changes; a validation request asks for the text to be checked again. */
	public interface HistoryListener {

		void historyChanged(EditHistory history);

		default void validationRequested(EditHistory history) {
		}
	}

	private final SortedSet<PlacedInstructionList> placedInstructionLists = new TreeSet<>();
	private final List<HistoryListener> listeners = new CopyOnWriteArrayList<>();
	private TextProgramSource source;
	private Set<Option> options = EnumSet.noneOf(Option.class);
	private TreeSet<BlockInfo> tagBlocks = new TreeSet<>();
	private String committedText = "";
	/** Commits that can be undone, the latest first; each holds the text before and after. */
	private final Deque<String[]> commits = new ArrayDeque<>();
	/** Commits undone (or taken and not yet applied), to be applied again, the next first. */
	private final Deque<String[]> undoneCommits = new ArrayDeque<>();
	private boolean saved = true;
	private int programCounter = -1;

	public EditHistory() {
		super(SyntaxConstants.SYNTAX_STYLE_NONE);
		addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				fireHistoryChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				fireHistoryChanged();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/** A history over the text of the source, with copies of its placed instruction lists. */
	public EditHistory(TextProgramSource source) {
		this();
		this.source = source;
		setText(source.getContent());
		source.getPlacedInstructionLists().forEach(list -> placedInstructionLists.add(list.clone()));
	}

	public SortedSet<PlacedInstructionList> getPlacedInstructionLists() {
		return placedInstructionLists;
	}

	/** The instructions placed at the given character offset, or null when none are. */
	public List<AdcInstruction> getRowInstructions(int row) {
		return placedInstructionLists.stream()
			.filter(list -> list.getOffset() == row)
			.map(PlacedInstructionList::getInstructions)
			.findFirst().orElse(null);
	}

	public void addListener(HistoryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(HistoryListener listener) {
		listeners.remove(listener);
	}

	public void setOptions(Set<Option> options) {
		this.options = options.isEmpty() ? EnumSet.noneOf(Option.class) : EnumSet.copyOf(options);
	}

	public boolean hasOption(Option option) {
		return options.contains(option);
	}

	/** Starts the history afresh: the present text counts as committed and saved. */
	public void reset() {
		committedText = getText();
		commits.clear();
		undoneCommits.clear();
		saved = true;
		programCounter = -1;
		fireHistoryChanged();
	}

	/** True while the text differs from the text last committed. */
	public boolean isModified() {
		return !getText().equals(committedText);
	}

	public boolean isSaved() {
		return saved;
	}

	/** The tag blocks that the last check of the text found. */
	public TreeSet<BlockInfo> getTagBlocks() {
		return tagBlocks;
	}

	public void setTagBlocks(TreeSet<BlockInfo> tagBlocks) {
		this.tagBlocks = tagBlocks;
		fireHistoryChanged();
	}

	/**
	 * Takes the present text as a commit; reapplyState then makes it the committed text and
	 * restoreState takes it back. A new commit drops the commits undone before.
	 */
	public void snapshot() {
		undoneCommits.clear();
		undoneCommits.push(new String[] { committedText, getText() });
	}

	/** Undoes the latest commit: the text before it counts as committed again. */
	public void restoreState() {
		if (!commits.isEmpty()) {
			String[] commit = commits.pop();
			undoneCommits.push(commit);
			applyCommitted(commit[0]);
		}
	}

	/** Applies the next commit taken or undone: its text counts as committed. */
	public void reapplyState() {
		if (!undoneCommits.isEmpty()) {
			String[] commit = undoneCommits.pop();
			commits.push(commit);
			applyCommitted(commit[1]);
		}
	}

	private void applyCommitted(String text) {
		committedText = text;
		saved = false;
		fireHistoryChanged();
	}

	public void markSaved() {
		saved = true;
		fireHistoryChanged();
	}

	public void markUnsaved() {
		saved = false;
		fireHistoryChanged();
	}

	/** Asks for the text to be checked again, as after a change of the tags it names. */
	public void refreshValidation() {
		listeners.forEach(l -> l.validationRequested(this));
	}

	/** The line (from 0) of the debugger's program counter, -1 when it is not in this text. */
	public int getProgramCounter() {
		return programCounter;
	}

	public void highlightProgramCounter(int row) {
		programCounter = row;
		fireHistoryChanged();
	}

	/**
	 * Brings the text in line with the program source when the source was changed from outside
	 * the editor and the text holds no changes of its own; the new text counts as committed.
	 */
	public void applyChanges() {
		if (source != null && !isModified() && !source.getContent().equals(getText())) {
			setText(source.getContent());
			placedInstructionLists.clear();
			source.getPlacedInstructionLists().forEach(list -> placedInstructionLists.add(list.clone()));
			committedText = getText();
			fireHistoryChanged();
		}
	}

	public String getText() {
		try {
			return getText(0, getLength());
		} catch (BadLocationException e) {
			return "";
		}
	}

	private void setText(String text) {
		try {
			replace(0, getLength(), text, null);
		} catch (BadLocationException e) {
			// the whole range always exists
		}
	}

	private void fireHistoryChanged() {
		listeners.forEach(l -> l.historyChanged(this));
	}
}
