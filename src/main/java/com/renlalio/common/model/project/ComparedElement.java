/*
 * One cell of a rung in a comparison: how it compares (identical, different or redundant), where
 * it stands, shown as "Rung:n Col:m", and the cell it is set against on the other side.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.project.ProjectAnalogy.AnalogyType;

public interface ComparedElement {

	AnalogyType getAnalogyType();

	String getLocationLabel();

	boolean hasPeerElement();

	ComparedElement getPeerElement();

	AnalogyOptions getAnalogyOptions();

	void setPeer(ComparedElement peer);
}
