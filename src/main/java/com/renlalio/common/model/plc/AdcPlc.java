/*
 * The PLC configuration of a project: the modules of its main system and of its PX system, and
 * the devices configured on it by device id. The CPU is the first CPU module of the main system.
 */
package com.renlalio.common.model.plc;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.udi.Peripheral;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class AdcPlc implements Serializable {

    private final ModuleSystem plcSystem = new ModuleSystem();
    private final ModuleSystem pxSystem = new ModuleSystem();
    private final Map<Integer, Peripheral> devices = new LinkedHashMap<>();

    public ModuleSystem getPlcSystem() {
        return plcSystem;
    }

    public ModuleSystem getPxSystem() {
        return pxSystem;
    }

    /**
     * Null while the main system holds no CPU module.
     */
    public AdcCpuModule getCpuModule() {
        return plcSystem.getModules().stream()
            .filter(m -> m instanceof AdcCpuModule)
            .map(m -> (AdcCpuModule) m)
            .findFirst().orElse(null);
    }

    /**
     * Runs action on every module of either system that is of the given type, main system first.
     */
    public <T> void applyOnModules(Class<T> type, Consumer<? super T> action) {
        Stream.concat(plcSystem.getModules().stream(), pxSystem.getModules().stream())
            .filter(type::isInstance)
            .map(type::cast)
            .forEach(action);
    }

    /**
     * The live map of configured devices by device id.
     */
    public Map<Integer, Peripheral> getDevices() {
        return devices;
    }

    /**
     * The modules of one system of the PLC, each addressed by the group, base and slot of its
     * location.
     */
    public static class ModuleSystem implements Serializable {

        private final List<AdcModule> modules = new ArrayList<>();

        /**
         * The live list of the system's modules.
         */
        public List<AdcModule> getModules() {
            return modules;
        }

        /**
         * The module at that location, or null when none sits there.
         */
        public AdcModule getAdminModule(int group, int base, int slot) {
            for (AdcModule module : modules) {
                ModuleLocation location = module.getLocation();
                if (location != null && location.getGroup() == group && location.getBase() == base
                    && location.getSlot() == slot) {
                    return module;
                }
            }
            return null;
        }
    }
}
