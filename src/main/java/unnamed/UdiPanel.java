/*
 * The UDI tab of a project comparison: the UDI definitions of either project, matched by name,
 * with how their programs compare, listed under the tab's one category.
 */
package unnamed;

import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.project.ProjectAnalogy;
import com.renlalio.common.model.project.ProjectAnalogy.Difference;

import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class UdiPanel extends TagDbPanel {

	public UdiPanel(AnalogyOptions config, Map<Integer, String> categories) {
		super(config, categories.getOrDefault(0, "UDI"));
	}

	@Override
	protected List<Difference> getDifferences(ProjectAnalogy analogy) {
		return analogy.getUdiDifferences();
	}
}
