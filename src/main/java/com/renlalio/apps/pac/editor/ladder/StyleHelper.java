/*
 * The display style of a ladder editor: the grid settings with what the ladder view adds, that
 * is which texts are shown with the instructions (addresses, descriptions, symbols, comments,
 * cross references), the view and zoom modes, the rung spacing and the display options in their
 * slots A to H. The editor's setters change it and then update the grid, which reads the grid
 * settings, the rung spacing and whether descriptions and symbols are shown; nothing reads the
 * other ladder settings back.
 */
package com.renlalio.apps.pac.editor.ladder;

import com.renlalio.apps.grid.GridSettings;
import com.renlalio.apps.util.LadderOption;

public class StyleHelper extends GridSettings {

	private boolean ladderFlag;
	private boolean ladderFlagI;
	private boolean flagBoolean;
	private boolean compactView;
	private int zoomLevel;
	private int spacing;
	private boolean showAddress;
	private boolean showDescription = true;
	private boolean showSymbol = true;
	private boolean showComment = true;
	private boolean showCrossReference;
	private final LadderOption[] options = new LadderOption[8];

	public void setLadderFlag(boolean flag) {
		ladderFlag = flag;
	}

	public void setLadderFlagI(boolean flag) {
		ladderFlagI = flag;
	}

	public void setFlagBoolean(boolean flag) {
		flagBoolean = flag;
	}

	public void setViewMode(boolean compact) {
		compactView = compact;
	}

	public void setZoomLevel(int level) {
		zoomLevel = level;
	}

	/** The extra space between rungs, in unscaled pixels. */
	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setShowAddress(boolean flag) {
		showAddress = flag;
	}

	public boolean isShowDescription() {
		return showDescription;
	}

	public void setShowDescription(boolean flag) {
		showDescription = flag;
	}

	public boolean isShowSymbol() {
		return showSymbol;
	}

	public void setShowSymbol(boolean flag) {
		showSymbol = flag;
	}

	public void setShowComment(boolean flag) {
		showComment = flag;
	}

	public void setShowCrossReference(boolean flag) {
		showCrossReference = flag;
	}

	public void setLadderOption(LadderOption option) {
		options[0] = option;
	}

	public void setLadderOptionB(LadderOption option) {
		options[1] = option;
	}

	public void setLadderOptionC(LadderOption option) {
		options[2] = option;
	}

	public void setLadderOptionD(LadderOption option) {
		options[3] = option;
	}

	public void setLadderOptionE(LadderOption option) {
		options[4] = option;
	}

	public void setLadderOptionF(LadderOption option) {
		options[5] = option;
	}

	public void setLadderOptionG(LadderOption option) {
		options[6] = option;
	}

	public void setLadderOptionH(LadderOption option) {
		options[7] = option;
	}
}
