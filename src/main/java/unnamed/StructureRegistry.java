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

    /**
     * Runs the action on the event thread, where opening a project may ask the user to log in,
     * and returns its result; from another thread it waits for the action to end. An exception
     * thrown by the action is logged and gives null.
     */
    public static <T> T execute(java.util.function.Supplier<T> action) {
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            return action.get();
        }
        java.util.concurrent.atomic.AtomicReference<T> result = new java.util.concurrent.atomic.AtomicReference<>();
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> result.set(action.get()));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return result.get();
    }
}
