/*
 * The modules whose configuration a compile found fault with, such as an I/O module whose points
 * and I/O tags do not match, each by the location the fault was found at.
 */
package unnamed;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.AdcModule;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleErrorLog {

	private final Map<ModuleLocation, AdcModule> entries = new LinkedHashMap<>();

	public void record(AdcModule module, int group, int base, int slot) {
		entries.put(new ModuleLocation(group, base, slot), module);
	}

	public Map<ModuleLocation, AdcModule> getEntries() {
		return entries;
	}
}
