/*
 * The rows of one side of a compared program for a grid: row n shows the compared rung placed on
 * row n, or nothing where only the other side has a rung. The comment of the program's owner is
 * kept with the rows (getComment).
 */
package com.renlalio.common.model.project;

import com.renlalio.apps.grid.GridModel;

public class AnalogyGridModel implements GridModel {

	private final String comment;
	private final ComparedProgramHost host;

	public AnalogyGridModel(String comment, ComparedProgramHost host) {
		this.comment = comment;
		this.host = host;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public int getRowCount() {
		int rows = 0;
		if (host != null) {
			for (var rung : host.getProgram().getRungs()) {
				rows = Math.max(rows, ((ComparedRung)rung).getPosition() + 1);
			}
		}
		return rows;
	}

	@Override
	public ComparedRung getRowData(int row) {
		if (host != null) {
			for (var rung : host.getProgram().getRungs()) {
				if (((ComparedRung)rung).getPosition() == row) {
					return (ComparedRung)rung;
				}
			}
		}
		return null;
	}

	@Override
	public ComparedProgram getProgram() {
		return host == null ? null : host.getComparedProgram();
	}
}
