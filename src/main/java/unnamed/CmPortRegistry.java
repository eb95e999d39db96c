/*
 * Every serial port of the project that communication instructions can use: those of the base
 * group heads and those of the serial interface modules in the slots.
 */
package unnamed;

import com.renlalio.common.model.plc.AdcSerialInterfaceModule;
import com.renlalio.common.model.project.AdcProject;

public class CmPortRegistry extends PortRegistry {

	private CmPortRegistry(AdcProject project) {
		super(project);
		project.getPlcConfig().applyOnModules(AdcSerialInterfaceModule.class,
			m -> addPorts(m.getLocation(), m.getSerialPorts()));
	}

	public static CmPortRegistry of(AdcProject project) {
		return new CmPortRegistry(project);
	}
}
