/*
 * One rung in a comparison: how it and its comment compare, the row it was placed on, and its
 * cells, added as compared elements. setPeer links its cells to those of the other side's rung.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.project.ProjectAnalogy.AnalogyType;
import com.renlalio.common.model.rll.AdcRllElement;

import java.util.List;

public interface ComparedRung {

	AnalogyType getAnalogyType();

	AnalogyType getCommentAnalogyType();

	/**
	 * The row of the comparison the rung was placed on.
	 */
	int getPosition();

	AdcRllElement getLastElement();

	ComparedElement addElement(AnalogyType analogyType, AdcRllElement e, int colPosition);

	void addElements(AnalogyType type, List<AdcRllElement> elements);

	void setPeer(ComparedRung peer);
}
