/*
 * The serial ports of the modules that head the project's base groups, the CPU and the remote
 * slaves. A head sits at base 1, slot 0 of its group.
 */
package unnamed;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.project.AdcProject;

public class PortRegistry extends PortKeyLookup {

	protected PortRegistry(AdcProject project) {
		for (AdcBaseGroup g : project.getPlcConfig().getBaseGroups()) {
			if (g.getHubModule() != null) {
				addPorts(new ModuleLocation(g.getGroupNumber(), 1, 0), g.getHubModule().getSerialPorts());
			}
		}
	}

	public static PortRegistry forProject(AdcProject project) {
		return new PortRegistry(project);
	}
}
