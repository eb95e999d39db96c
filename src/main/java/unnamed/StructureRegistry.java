/*
 * Finds a structure type by name among the structure definitions of the current project's tag
 * dictionary, then among the predefined structures of the standard function blocks.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.structures.PDSDefinitions;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;

public class StructureRegistry {

    // null when there is no project, no definitions or no structure of that name
    public static Structure findStructure(String name) {
        AdcProject project = AdcSystem.getCurrentProject();
        if (project == null || name == null || project.getTagnameDictionary() == null) {
            return null;
        }
        UDSDefinitions definitions = project.getTagnameDictionary().getUDSDefinitions();
        Structure structure = definitions == null ? null : definitions.getStructure(name);
        return structure != null ? structure : PDSDefinitions.findStructure(name);
    }
}
