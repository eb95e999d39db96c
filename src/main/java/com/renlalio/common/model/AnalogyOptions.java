/*
 * The options of a comparison between two versions of a task (TaskAnalogy). Instructions receive
 * them when they list their labeled attributes for the comparison; rung comments are always
 * compared (no option leaves them out).
 */
package com.renlalio.common.model;

public class AnalogyOptions {

	private final boolean compareRungComment = true;

	public boolean comparesRungComment() {
		return compareRungComment;
	}
}
