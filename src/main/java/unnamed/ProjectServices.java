/*
 * Per-project services for talking to the PLC. getModuleSet() gives the project's program
 * modules, of which the monitors select one to work out device addresses: the selected module's
 * base address, and the address of a monitored source inside it.
 */
package unnamed;

import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.project.AdcProject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ProjectServices {

   private static final Map<AdcProject, WeakReference<ProjectServices>> services = new WeakHashMap<>();

   private final ModuleSet moduleSet;

   private ProjectServices(AdcProject project) {
      moduleSet = new ModuleSet(List.of(project));
   }

   public static synchronized ProjectServices forProject(AdcProject project) {
      WeakReference<ProjectServices> ref = services.get(project);
      ProjectServices result = ref == null ? null : ref.get();
      if (result == null) {
         result = new ProjectServices(project);
         services.put(project, new WeakReference<>(result));
      }
      return result;
   }

   public ModuleSet getModuleSet() {
      return moduleSet;
   }

   /**
    * The program modules in order, module 0 being the project's main program.
    */
   public static class ModuleSet {

      private final List<AssignmentTarget> modules;
      private AssignmentTarget selected;

      private ModuleSet(List<AssignmentTarget> modules) {
         this.modules = modules;
      }

      public void select(long module) {
         selected = modules.get((int) module);
      }

      public long getBaseAddress() {
         return selected.getStartAddress();
      }

      public long getAddress(AddressSource addr) {
         return getBaseAddress() + addr.getAddrIndex();
      }
   }
}
