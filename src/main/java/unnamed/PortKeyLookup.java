/*
 * The serial ports of a project by name, in the order of the modules that carry them.
 */
package unnamed;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.AdcPortKey;
import com.renlalio.common.model.plc.AdcSerialPort;

import java.util.LinkedHashMap;

public abstract class PortKeyLookup extends LinkedHashMap<String, AdcPortKey> {

	/** Adds the named ports of the module at the location; ports are numbered from 1 */
	protected void addPorts(ModuleLocation location, AdcSerialPort[] ports) {
		for (int i = 0; ports != null && i < ports.length; i++) {
			if (ports[i].getName() != null) {
				put(ports[i].getName(), new AdcPortKey(ports[i], location, i + 1));
			}
		}
	}
}
