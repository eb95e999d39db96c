/*
 * The comparison of one program source, such as a task, between the two projects of a
 * ProjectAnalogy. The workspace side is the base project's source and the hardware side the
 * compared project's; a side is null when its project lacks the source. How the whole source
 * compares is given by the change type: EQUAL, CHANGE, DELETE (only in the base) or INSERT (only
 * in the compared project). Subclasses build both sides in compareSources, which the constructor
 * runs, and show each side through a grid model.
 */
package com.renlalio.common.model.project;

import com.renlalio.apps.grid.GridModel;
import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.project.ProjectAnalogy.AnalogyType;

import unnamed.Diff;

public abstract class Analogy {

	protected final AnalogyOptions options;
	protected final boolean workspaceFlag;
	private final Diff.ChangeType changeType;
	private final String name;
	protected ComparedProgramHost workspace;
	protected ComparedProgramHost hardware;

	protected Analogy(ProjectAnalogy analogy, AnalogyOptions options, Diff.ChangeType changeType, ProgramSource ws, boolean isWorkspace, ProgramSource hw) {
		this.options = options;
		this.workspaceFlag = isWorkspace;
		this.changeType = changeType;
		this.name = getSourceName(ws != null ? ws : hw);
		compareSources(analogy, changeType, ws, hw);
	}

	protected abstract String getSourceName(ProgramSource source);

	protected abstract void compareSources(ProjectAnalogy analogy, Diff.ChangeType changeType, ProgramSource wsSource, ProgramSource hwSource);

	/**
	 * The grid of the workspace (base) side.
	 */
	public abstract GridModel getGridModel1();

	/**
	 * The grid of the hardware (compared) side.
	 */
	public abstract GridModel getGridModel2();

	public String getName() {
		return name;
	}

	/**
	 * IDENTICAL for an equal source, DIFFERENT for a changed one, REDUNDANT for one that only one
	 * project has.
	 */
	public AnalogyType getAnalogyType() {
		return changeType == Diff.ChangeType.EQUAL ? AnalogyType.IDENTICAL
				: changeType == Diff.ChangeType.CHANGE ? AnalogyType.DIFFERENT : AnalogyType.REDUNDANT;
	}

	public ComparedProgramHost getWorkspace() {
		return workspace;
	}

	public ComparedProgramHost getHardware() {
		return hardware;
	}
}
