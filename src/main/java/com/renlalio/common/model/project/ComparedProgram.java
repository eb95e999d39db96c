/*
 * One side's program in a comparison: its rungs, each placed on a row shared with the other side,
 * so that matching rungs sit on the same row. setPeer links its rungs to the other side's.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.project.ProjectAnalogy.AnalogyType;
import com.renlalio.common.model.rll.AdcRllRung;

import java.util.List;

public interface ComparedProgram {

	AnalogyType getAnalogyType();

	ComparedRung getComparedRung(int uiRow);

	/**
	 * Whether this side comes from the project open in the workspace.
	 */
	boolean isFromWorkspace();

	ComparedRung addRung(AnalogyType analogyType, int insertionIndex, AdcRllRung rung);

	/**
	 * Adds a rung set against a rung of the other side; its cells are added by the caller.
	 */
	ComparedRung addRung(AnalogyType analogyType, int insertionIndex, AdcRllRung workspaceRung, AdcRllRung hardwareRung);

	List<ComparedRung> addRungs(AnalogyType analogyType, int insertionIndex, List<AdcRllRung> rungs);

	/**
	 * The number of cell columns shown for the program.
	 */
	int getColumns();

	void setPeer(ComparedProgram peer);
}
