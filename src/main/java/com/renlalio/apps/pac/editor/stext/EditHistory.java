/*
 * The document of the structured-text editor. Beside the text it keeps the instruction lists
 * placed in it, each at the character offset of the call that it belongs to, so that the checker
 * can read the instructions of a call while the text is being edited.
 */
package com.renlalio.apps.pac.editor.stext;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.udi.TextProgramSource.PlacedInstructionList;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

public class EditHistory extends RSyntaxDocument {

	private final SortedSet<PlacedInstructionList> placedInstructionLists = new TreeSet<>();

	public EditHistory() {
		super(SyntaxConstants.SYNTAX_STYLE_NONE);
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
}
