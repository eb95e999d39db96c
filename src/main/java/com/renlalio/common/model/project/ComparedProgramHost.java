/*
 * One side of a compared program's owner, a task or a UDI definition: how it compares as a whole,
 * its compared program, and the category it is listed under (a task's scan option).
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.project.ProjectAnalogy.AnalogyType;

public interface ComparedProgramHost extends ProgramSource {

	AnalogyType getAnalogyType();

	ComparedProgram getComparedProgram();

	int getCategoryId();
}
