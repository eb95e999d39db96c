/*
 * The PLC configuration of a project: the modules of its main system and of its PX system, and
 * the devices configured on it by device id. The CPU is the first CPU module of the main system.
 * The main system's modules are laid out in base groups; high-speed modules and motion
 * controllers are found by name, and the drives, EtherNet/IP devices, internet services, operator
 * panels, MQTT broker connections and the CPU's internal servers complete the configuration.
 */
package com.renlalio.common.model.plc;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.amc.AdcAmcModule;
import com.renlalio.common.model.plc.hmi.HmiModule;
import com.renlalio.common.model.plc.hsio.AdcHsModule;
import com.renlalio.common.model.udi.EtherNetIPDevice;
import com.renlalio.common.model.udi.Peripheral;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdcPlc implements Serializable {

    private final ModuleSystem plcSystem = new ModuleSystem();
    private final ModuleSystem pxSystem = new ModuleSystem();
    private final Map<Integer, Peripheral> devices = new LinkedHashMap<>();
    private final Vector<AdcBaseGroup> baseGroups = new Vector<>(List.of(new AdcBaseGroup(plcSystem, 0)));
    private final Vector<AdcGsDriveModule> edrives = new Vector<>();
    private final List<Object> internalServers = List.of(new AdcEthernetIPServer());
    private final Vector<InternetService> internetServices = new Vector<>();
    private final InternetServiceSNTP sntpService = new InternetServiceSNTP();
    private final List<HmiModule> hmiModules = new ArrayList<>();
    private final Vector<AdcMQTTDevice> mqttDevices = new Vector<>();
    private int modVerifyOption;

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
     * The module at that location of the main system, or null when none sits there.
     */
    public AdcModule getAdminModule(int group, int base, int slot) {
        return plcSystem.getAdminModule(group, base, slot);
    }

    /**
     * The live list of the main system's base groups, the local group (number 0) first.
     */
    public Vector<AdcBaseGroup> getBaseGroups() {
        return baseGroups;
    }

    public AdcBaseGroup getLocalBaseGroup() {
        return baseGroups.stream().filter(g -> g.getGroupNumber() == 0).findFirst().orElse(null);
    }

    /**
     * The remote base groups, those numbered above 0, in list order.
     */
    public Vector<AdcBaseGroup> getRemoteBaseGroups() {
        return baseGroups.stream().filter(g -> g.getGroupNumber() > 0)
            .collect(Collectors.toCollection(Vector::new));
    }

    /**
     * The remote base group of that number, or null when there is none.
     */
    public AdcBaseGroup getRemoteBaseGroup(int groupNumber) {
        return groupNumber > 0 ? baseGroups.stream().filter(g -> g.getGroupNumber() == groupNumber).findFirst().orElse(null) : null;
    }

    /**
     * Whether the CPU checks at start that the modules in place match the configuration, 0 when
     * it does not.
     */
    public int getModVerifyOption() {
        return modVerifyOption;
    }

    public void setModVerifyOption(int modVerifyOption) {
        this.modVerifyOption = modVerifyOption;
    }

    /**
     * The live list of the drives on the PLC's network.
     */
    public Vector<AdcGsDriveModule> getEdrives() {
        return edrives;
    }

    /**
     * The EtherNet/IP devices among the configured devices, in device order.
     */
    public List<EtherNetIPDevice> getEipDevices() {
        return devices.values().stream()
            .filter(d -> d instanceof EtherNetIPDevice)
            .map(d -> (EtherNetIPDevice) d)
            .collect(Collectors.toList());
    }

    /**
     * The CPU's internal server of the given type, or null when the CPU has none of that type.
     */
    public <T> T getInternalServer(Class<T> type) {
        return internalServers.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /**
     * The live list of the internet services the CPU uses.
     */
    public Vector<InternetService> getInternetServices() {
        return internetServices;
    }

    public InternetServiceSNTP getSntpService() {
        return sntpService;
    }

    /**
     * The live list of the operator panels the CPU serves.
     */
    public List<HmiModule> getHmiModules() {
        return hmiModules;
    }

    /**
     * The live list of the MQTT broker connections the CPU uses.
     */
    public Vector<AdcMQTTDevice> getMQTTDevices() {
        return mqttDevices;
    }

    /**
     * The high-speed modules of the main system, motion controllers included, in module order.
     */
    public List<AdcHsModule> getHsModules() {
        return plcSystem.getModules().stream()
            .filter(m -> m instanceof AdcHsModule)
            .map(m -> (AdcHsModule) m)
            .collect(Collectors.toList());
    }

    /**
     * The high-speed module of that name, or null.
     */
    public AdcHsModule getHsModule(String name) {
        return getHsModules().stream().filter(m -> m.getName() != null && m.getName().equals(name))
            .findFirst().orElse(null);
    }

    public List<AdcAmcModule> getAmcModules() {
        return getHsModules().stream()
            .filter(m -> m instanceof AdcAmcModule)
            .map(m -> (AdcAmcModule) m)
            .collect(Collectors.toList());
    }

    /**
     * The motion controller of that name, or null.
     */
    public AdcAmcModule getAmcModule(String name) {
        return getHsModule(name) instanceof AdcAmcModule amc ? amc : null;
    }

    /**
     * The module of that name that puts out motion: a motion controller or a high-speed output
     * module (part number ending in "HSO"); null when there is none.
     */
    public HsNamedModuleDictionaryIfc getMotionOutputModule(String name) {
        AdcHsModule module = getHsModule(name);
        return module instanceof AdcAmcModule
            || module instanceof AdcHighSpeedIoModule && module.getPartNumber().endsWith("HSO") ? module : null;
    }

    public ModuleLocation getHsModuleLocation(AdcHsModule module) {
        return module.getLocation();
    }

    /**
     * The location of the module that has the high-speed input channel of that index, counting the
     * channels of getHsModules in order; null for an index outside them.
     */
    public ModuleLocation getHsModuleLocation(int channelIndex) {
        int first = 0;
        for (AdcHsModule module : getHsModules()) {
            int count = module.getChannelNames().size();
            if (channelIndex >= first && channelIndex < first + count) {
                return module.getLocation();
            }
            first += count;
        }
        return null;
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

        public boolean isEmpty() {
            return modules.isEmpty();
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
