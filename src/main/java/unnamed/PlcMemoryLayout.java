/*
 * Builds the PLC address map in two phases. First the constructor walks the local and remote base
 * groups through addGroup, addModule, addIoTags and addHsModule, which fill the per-type IoTag
 * sets, the location index, the config and status areas, and the high-speed module tables. It then
 * gives consecutive addresses to all of these, followed by the SMTP, HMI and MQTT config regions,
 * and records the overall size. Every getter and dump method reads addresses fixed by that pass,
 * so none is meaningful before construction ends.
 */
package unnamed;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.CommData;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcHsConfigInterfaceModule;
import com.renlalio.common.model.plc.AdcIoModule;
import com.renlalio.common.model.plc.AdcMQTTDevice;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.AdcSlot;
import com.renlalio.common.model.plc.FunctionalModule.ModuleFunction;
import com.renlalio.common.model.plc.InternetService;
import com.renlalio.common.model.plc.InternetServiceSMTP;
import com.renlalio.common.model.plc.hmi.HmiModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcTag;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * This is a lookup structure for determining the runtime address of named
 * tags and other entities in the system.  The constructor assigns addresses
 * to the I/O tags, module config and status areas and the service
 * configuration data of the PLC.
 */
public class PlcMemoryLayout extends MemoryMapBase {
    private static final Integer diInputType = 11;
    private static final Integer doOutputType = 12;
    private static final Integer aiTagType = 41;
    private static final Integer aoTagType = 42;
    
    private static final Integer aiStatusTagType = 61;
    private static final Integer aoStatusTagType = 62;

    /**
     * Order in which the tag sets receive addresses: digital sets first, then the analog sets.
     * The status keys share the analog sets, so they are not listed again.
     */
    private static final Integer[] tagTypeOrder = {
        diInputType, doOutputType, aiTagType, aoTagType
    };
    
    /**
     * Filled during layout with every tag from each set in tagTypeOrder order.
     */
    private ArrayList<IoTag> allTags = new ArrayList<IoTag>();
    /**
     * Indexes IoTags by location plus kind, so getTagsAt can find all kinds present at one slot.
     */
    private TreeMap<IoModel, IoTag> tagsByLocation = new TreeMap<IoModel, IoTag>();
    private TreeMap<Integer, TreeSet<IoTag>> tagSetsByType
            = new TreeMap<Integer, TreeSet<IoTag>>();
    
    /**
     * Keyed by location without kind, the same way getConfigArea builds its lookup key.
     */
    private TreeMap<IoModel, AddressRange> configAreas = new TreeMap<IoModel, AddressRange>();
    private int configAreaSize = 0;
    private TreeMap<IoModel, DataBlockRange> statusAreas = new TreeMap<IoModel, DataBlockRange>();
    /**
     * Address where the status blocks start; getStatusStart reports it only when statusCount is
     * non-zero.
     */
    private long nextAddress;
    /**
     * Sum of the getSize values of all status blocks added by addModule.
     */
    private int statusCount = 0;
    /**
     * Per high-speed module, its AI and AO tags in the order hsi, hso, amc.
     */
    private HashMap<AdcHsConfigInterfaceModule, IoTag[]> hsModuleTags = new HashMap<AdcHsConfigInterfaceModule, IoTag[]>();
    /**
     * Per high-speed module, the address sizes in the order they were met: input, output, then
     * config for each function.
     */
    private HashMap<AdcHsConfigInterfaceModule, int[]> hsModuleSizes = new HashMap<AdcHsConfigInterfaceModule, int[]>();
    private long ioEndAddress;
    private long internetServiceAddress;
    private long hmiAddress;
    
    public PlcMemoryLayout(Program program, long baseAddress) {
        super(program);
        tagSetsByType.put(diInputType, new TreeSet<IoTag>());
        tagSetsByType.put(doOutputType, new TreeSet<IoTag>());
        tagSetsByType.put(aiTagType, new TreeSet<IoTag>());
        // The AI status key shares the AI set, so both keys see the same tags and the getters give
        // the same answer for either key.
        tagSetsByType.put(aiStatusTagType, tagSetsByType.get(aiTagType));
        tagSetsByType.put(aoTagType, new TreeSet<IoTag>());
        // Same aliasing for the AO and AO status keys.
        tagSetsByType.put(aoStatusTagType, tagSetsByType.get(aoTagType));
        
        AdcPlc adcPlc = program.getPlc();
        
        // With no PLC there is nothing to lay out; only the start address is set and every tag set
        // stays empty.
        if (adcPlc == null) {
            setStartAddress(baseAddress);
            return;
        }
        
        addGroup(adcPlc.getLocalBaseGroup());
        Vector<AdcBaseGroup> remote = adcPlc.getRemoteBaseGroups();
        if (remote != null) {
            for (AdcBaseGroup abg : remote) {
                addGroup(abg);
            }
        }
        
        long addr = baseAddress;
        setStartAddress(addr);
        // Each set is a TreeSet, so tags get consecutive addresses in IoTag order, each advancing
        // the address by its byte size.
        for (int i = 0; i < tagTypeOrder.length; i++) {
            TreeSet<IoTag> tagSet = tagSetsByType.get(tagTypeOrder[i]);
            allTags.addAll(tagSet);
            for (IoTag it : tagSet) {
                it.setAddress(addr);
                validateTags(it.getTags());
                addr += it.getByteSize();
            }
            // After the DI and DO sets the address is aligned, so the analog tags start on an
            // aligned boundary.
            if (i == 1)
                addr = alignUp(addr);
        }
        
        // Config areas are placed in IoModel key order, right after the I/O tags.
        for (AddressRange ar : configAreas.values()) {
            ar.setAddress(addr);
            addr += ar.getSize();
        }
        nextAddress = addr;
        // Status blocks are sorted again by DataBlockRange's own ordering rather than by their
        // location keys.
        TreeSet<DataBlockRange> blocks = new TreeSet<DataBlockRange>(statusAreas.values());
        for (DataBlockRange sar : blocks) {
            sar.setAddress(addr);
            validateTags(sar.getTags());
            addr += sar.getSize();
        }
        addr = alignUp(addr);
        // Merging all high-speed tags into one TreeSet gives them IoTag order, whatever order the
        // HashMap iterates in.
        TreeSet<IoTag> hsModTags = new TreeSet<IoTag>();
        for (IoTag[] arr : hsModuleTags.values()) {
            for (IoTag t : arr)
                hsModTags.add(t);
        }
        for (IoTag ht : hsModTags) {
            ht.setAddress(addr);
            addr += ht.getByteSize();
        }
        addr = alignUp(addr);
        ioEndAddress = addr;
        
        Vector<InternetService> svc = adcPlc.getInternetServices();
        // Holds the Vector's lock while its stream is walked.
        synchronized (svc) {
            int total = svc.stream().filter(s -> s instanceof InternetServiceSMTP)
                            .map(s -> ((InternetServiceSMTP)s).getConfigData())
                            .filter(a -> a != null).mapToInt(cd -> cd.getSize()).sum();
            // Example: ioEndAddress 4096 and a total of 10 give (4096 + 10 + 5) / 4 * 4 = 4108,
            // before alignUp runs.
            addr = total > 0 ? ((ioEndAddress + total+5)/4*4) : ioEndAddress;

        }
        addr = alignUp(addr);
        // This is the address where the SMTP region ends and the HMI region begins;
        // getInternetServiceSize returns it.
        internetServiceAddress = addr;
        
        // hmi modules
        List<HmiModule> hmiMods = adcPlc.getHmiModules();
        int total = hmiMods.stream().map(m -> m.getConfigData())
                            .mapToInt(cd -> cd.getSize()).sum();
        // Uses the same rounding as the SMTP region, counted from internetServiceAddress.
        addr = total > 0 ? (internetServiceAddress + total+5)/4*4 : internetServiceAddress;
        addr = alignUp(addr);
        hmiAddress = addr;
        
        // mqtt devices
        Vector<AdcMQTTDevice> mqttlist = adcPlc.getMQTTDevices();
        total = mqttlist.stream().mapToInt(dev -> dev.getConfigData().getSize()).sum();
        // The MQTT end is not passed through alignUp; it only fixes the size below.
        addr = total > 0 ? ((hmiAddress + total+5)/4*4) : hmiAddress;
        
        // The size covers everything from the base address to the end of the MQTT region.
        setSize((int) (addr -  getBaseAddress()));
    }
    
    /**
     * Null chassis and null slots are skipped, and a slot counts only if it has an admin module.
     */
    private void addGroup(AdcBaseGroup abg) {
        int grpNum = abg.getGroupNumber();
        AdcProject project = getProject();

        for (AdcBaseChassis abc : abg.getChassis()) {
            if (abc == null)
                continue;
            int chNum = abc.getBaseNumber();
            for (AdcSlot slot : abc.getSlots()) {
                if (slot == null)
                    continue;
                AdcModule module = slot.getAdminModule();
                if (module != null) {
                    addModule(module, grpNum, chNum, slot.getPosition(), project);
                }
            }
        }
    }
    
    private void addModule(AdcModule module, int groupNumber,
                                   int baseNumber, int slotNumber,
                                   AdcProject project) {
        
        // Slot 0 on base 1 is recorded as base 0; every location built below uses this value.
        if (slotNumber == 0 && baseNumber == 1)
            baseNumber = 0;
        ModuleLocation loc = new ModuleLocation(groupNumber, baseNumber, slotNumber);
        // Function-specific locations from this map override the module's own location whenever a
        // function has an entry.
        Map<ModuleFunction, ModuleLocation> funcMap = module.getFunctionLocations(loc);
        if (module instanceof AdcHsConfigInterfaceModule)
            addHsModule(funcMap, loc, (AdcHsConfigInterfaceModule)module);
        for (ModuleFunction func : List.of(ModuleFunction.dio, ModuleFunction.aio)) {
            ModuleLocation funcLoc = funcMap.get(func);
            int effectiveBase = funcLoc == null ? baseNumber : funcLoc.getBase();
            int effectiveSlot = funcLoc == null ? slotNumber : funcLoc.getSlot();
            List<AdcTag> ioTags = TagTypes.getIoTags(project, module, func);
            validateTags(ioTags);
            // Only AdcIoModule instances get I/O tags. Their project tag count must equal
            // getNumTagPoints, otherwise the effective location goes to the error log and the
            // report uses the module's own base and slot.
            if (module instanceof AdcIoModule) {
                AdcIoModule adcIo = (AdcIoModule)module;
                addIoTags(groupNumber, effectiveBase, effectiveSlot,
                            func, adcIo, ioTags);
                int numPts = adcIo.getNumTagPoints(func);
                if (ioTags.size() != numPts) {
                    Program curProgram = getProgram();
                    curProgram.getErrorLog().record(module, groupNumber,
                                                effectiveBase, effectiveSlot);
                    curProgram.report(Diagnostics.ErrorCode.WRONG_NUM_IO_TAGS, groupNumber,
                                                    baseNumber, slotNumber);
                }
            }
        }
        EnumSet<ModuleFunction> funcs = EnumSet.of(ModuleFunction.general,
                                                   ModuleFunction.comm,
                                                   ModuleFunction.dio,
                                                   ModuleFunction.aio);
        // For each function with config data, one AddressRange sized by its address size is stored
        // under its effective location; a later area at the same location replaces the earlier one
        // in the map.
        for (ModuleFunction func : funcs) {
            CommData cd = module.getConfigData(func);
            if (cd != null) {
                ModuleLocation modLoc = funcMap.get(func);
                int effectiveBase = modLoc == null ? baseNumber : modLoc.getBase();
                int effectiveSlot = modLoc == null ? slotNumber : modLoc.getSlot();
                AddressRange ar = new AddressRange(groupNumber, effectiveBase,
                                                   effectiveSlot,
                                                   cd.getAddressSize());
                configAreas.put(ar.getModel(), ar);
                configAreaSize += ar.getSize();
            }
        }
        
        // A status block is created only when the status data size is positive, and its size is
        // added to statusCount.
        for (ModuleFunction func : funcs) {
            int sds = module.getStatusDataSize(func);
            if (sds > 0) {
                List<AdcTag> statusTags = TagTypes.getStatusTags(project, module, func);
                ModuleLocation modLoc = funcMap.get(func);
                int effectiveBase = modLoc == null ? baseNumber : modLoc.getBase();
                int effectiveSlot = modLoc == null ? slotNumber : modLoc.getSlot();

                validateTags(statusTags);
                DataBlockRange sar = new DataBlockRange(groupNumber, effectiveBase,
                            effectiveSlot, sds, module, statusTags);
                statusAreas.put(sar.getModel(), sar);
                validateStatusTags(sar.getStatusTags());
                statusCount += sar.getSize();
            }
        }
        
    }
    
    /**
     * Creates one IoTag per direction with a non-zero point count. Digital tags use element size 1
     * and analog tags element size 4, and analog tags are also filed under their status type. Each
     * new tag goes into tagSetsByType, tagsByLocation and the local tagMap.
     */
    private void addIoTags(int group, int base, int slot, 
                           ModuleFunction function,
                           AdcIoModule mod, List<AdcTag> tags) {
        Map<Integer, IoTag> tagMap = new HashMap<>();
        List<Supplier<Integer>> countSuppliers = function == ModuleFunction.dio 
                            ? List.of(mod::getNumDiPoints, mod::getNumDoPoints)
                            : List.of(mod::getNumAiPoints, mod::getNumAoPoints);
        List<List<Integer>> tagTypes = function == ModuleFunction.dio 
                            ? List.of(List.of(diInputType), List.of(doOutputType))
                            : List.of(List.of(aiTagType, aiStatusTagType), List.of(aoTagType, aoStatusTagType));
        List<Integer> elemSizes = function == ModuleFunction.dio 
                            ? List.of(1, 1)
                            : List.of(4, 4);
        List<IoModel.Kind> kinds = function == ModuleFunction.dio 
                            ? List.of(IoModel.Kind.DI, IoModel.Kind.DO)
                            : List.of(IoModel.Kind.AI, IoModel.Kind.AO);
        IntStream.range(0, countSuppliers.size())
                .filter(i -> countSuppliers.get(i).get() > 0)
                .mapToObj(i -> new AbstractMap.SimpleEntry<>(tagTypes.get(i), 
                                    new IoTag(group, base, slot,
                                                kinds.get(i), 0, elemSizes.get(i))))
                .peek(e -> e.getKey().stream().peek(t -> tagMap.put(t, e.getValue()))
                                              .forEach(t -> tagSetsByType.get(t).add(e.getValue())))
                .forEach(e -> tagsByLocation.put(e.getValue().getModel(), e.getValue())); 
        // With no project tags, each tag is sized from its point count, so 16 DI points give 16
        // bytes and 8 AI points give 32.
        if (tags.isEmpty())
            IntStream.range(0, elemSizes.size()).forEach(i -> 
                        Stream.of(tagMap.get(tagTypes.get(i).get(0))).filter(t -> t != null)
                                .forEach(t -> t.setSize(countSuppliers.get(i).get()
                                                                   * elemSizes.get(i))));
        else {
            // Each project tag is attached to the IoTag for its system data type. That type must
            // belong to a direction whose count is positive, or the map lookup returns null.
            tags.stream().forEach(t -> tagMap.get(t.getSystemDataType()).addTag(t));
            tagMap.values().forEach(t -> validateStatusTags(t.getStatusTags()));
        }

    }

    private void addHsModule(Map<ModuleFunction, ModuleLocation> funcMap, ModuleLocation location, AdcHsConfigInterfaceModule moduleCfg) {
        List<Integer> sizes = new ArrayList<>();
        List<IoTag> tags = new ArrayList<>();
        // For each of hsi, hso and amc, input config data adds an AI tag, output config data adds
        // an AO tag, and plain config data adds a config area. All of them use the function's own
        // location, or the module's when none is mapped.
        for (ModuleFunction f : List.of(ModuleFunction.hsi, ModuleFunction.hso, ModuleFunction.amc)) {
            CommData inputConfig = moduleCfg.getHsInputConfigData(f);
            CommData outputConfig = moduleCfg.getHsOutputConfigData(f);
            CommData cfg = moduleCfg.getConfigData(f);
            ModuleLocation sourceLoc = funcMap.get(f);
            sourceLoc = sourceLoc == null ? location : sourceLoc;
            int group = sourceLoc.getGroup();
            int base = sourceLoc.getBase();
            int slot = sourceLoc.getSlot();
            
            // A failure here is logged and the loop goes on with the next function, so the stored
            // arrays hold only what succeeded.
            try {
                if (inputConfig != null) {
                    int size = inputConfig.getAddressSize();
                    sizes.add(size);
                    IoTag tag = new IoTag(group, base, slot, IoModel.Kind.AI, size, 0);
                    tags.add(tag);
                    tagsByLocation.put(tag.getModel(), tag);
                }
                if (outputConfig != null) {
                    int size = outputConfig.getAddressSize();
                    sizes.add(size);
                    IoTag tag = new IoTag(group, base, slot, IoModel.Kind.AO, size, 0);
                    tags.add(tag);

                    tagsByLocation.put(tag.getModel(), tag);
                }
                if (cfg != null) {
                    int size = cfg.getAddressSize();
                    sizes.add(size);
                    AddressRange range = new AddressRange(group, base, slot, size);
                    configAreas.put(range.getModel(), range);
                    configAreaSize += range.getSize();

                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        hsModuleSizes.put(moduleCfg, sizes.stream().mapToInt(Integer::intValue).toArray());
        // getHsModuleAddresses and dumpIoTags read these two entries.
        hsModuleTags.put(moduleCfg, (IoTag[])tags.toArray(IoTag[]::new));
    }
    
    public long getTagAddress(AdcTag tag) { 
        // Reports an undefined tag when an external, non-deleted tag resolves to an address whose
        // low 28 bits are all zero. The address is returned either way.
        long a = (long)super.addressOf(tag);
        if (tag != null && tag.getTagSystemId().isExternalId() &&
                !tag.isDeleted() && (a & 0xfffffffl) == 0) {
            getProgram().report(Diagnostics.ErrorCode.UNDEFINED_TAG, tag.getTagName());
        }
        return a;
    }
    
    public List<IoTag> getTagsAt(int group, int base, int slot) {
        // Tries each kind at the given slot and keeps only the kinds that have a tag, in enum
        // order.
        Stream<IoModel> str = Stream.of(IoModel.Kind.values())
                                    .map(g -> new IoModel(group, base, slot, g));
        
        return str.map(tagsByLocation::get)
                    .filter(t -> t != null)
                    .collect(Collectors.toList());
    }
    
    /*
     * Return the start address of the first tag in the set for the specified
     * tag type.
     */
    public int getTagStartAddress(int tagType) {
        // tagType must be one of the six keys set in the constructor; any other key gives a null
        // set.
        TreeSet<IoTag> tagSet = tagSetsByType.get(tagType);
        if (tagSet.isEmpty())
            return 0;
        // The TreeSet's first tag has the lowest address within its own set.
        return tagSet.first().getAddress();
    }
    
    public int getTagCount(int tagType) {
        int count = 0;
        TreeSet<IoTag> tagSet = tagSetsByType.get(tagType);
        for (IoTag t : tagSet) {
            // Adds up the element counts of every tag in the set.
            count += t.getCount();
        }
        return count;
    }
    
    public int getTagSize(int tagType) {
        int tsize = 0;
        TreeSet<IoTag> tagSet = tagSetsByType.get(tagType);
        for (IoTag t : tagSet) {
            int esize = t.getElementSize();
            // Rounds each tag's byte size up with roundUp and converts it back to elements, so the
            // result counts padding elements too.
            tsize += roundUp(t.getCount() * esize) / esize; 
        }
        return tsize;
    }
    
    public AddressRange getConfigArea(int grp, int base, int slot) {
        // Builds a location key without a kind, matching how the config and status areas were
        // keyed; gives null when nothing is at that slot.
        IoModel loc = new IoModel(grp, base, slot);
        return configAreas.get(loc);
    }
    
    public DataBlockRange getStatusArea(int grp, int base, int slot) {
        IoModel loc = new IoModel(grp, base, slot);
        return statusAreas.get(loc);
    }
    
    public int getStatusStart() {
        return statusCount == 0 ? 0 : (int) nextAddress;
    }
    
    public int getStatusCount() { return statusCount; }
    
    public int[] getHsModuleAddresses(AdcHsConfigInterfaceModule mod) {    
        IoTag[] tags = hsModuleTags.get(mod);
        int[] localSizes = hsModuleSizes.get(mod);
        // The module must have been added with at least one tag. The address is masked to its low
        // 32 bits and the first recorded size is added, so a tag at 0x2000 with size 0x40 gives
        // 0x2040.
        long statusAddress = tags[0].getAddress() & ((1l << 32) - 1);
        statusAddress += localSizes[0];
        int[] retVal = new int[1];
        for (int i = 0; i < retVal.length; i++, statusAddress += 0)
            retVal[i] = (int)statusAddress;
        return retVal;
    }
    
    public int getIoEndAddress() { return (int)  ioEndAddress; }
    
    public byte[] getInternetServiceConfig() {
        int[] cfgCount = { 0 };
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Two placeholder bytes are written first; the first one is overwritten with the number of
        // configs once they are counted.
        baos.write(new byte[]{ 0, 0 }, 0, 2);
        AdcProject project = getProject();
        AdcPlc plc = project.getPlcConfig();
        // Only SMTP services whose config data is non-null and non-empty are written, each as its
        // raw bytes.
        plc.getInternetServices().stream()
                        .filter(svc -> (svc instanceof InternetServiceSMTP))
                        .map(svc -> ((InternetServiceSMTP)svc).getConfigData())
                        .filter(icd -> icd != null && icd.getSize() > 0)
                        .peek(icd -> cfgCount[0]++) // need to know count later
                        .map(icd -> icd.getBytes())
                        .forEach(a -> baos.write(a, 0, a.length));
        if (cfgCount[0] > 0) {
            byte[] a = baos.toByteArray();
            a[0] = (byte)cfgCount[0];
            return a;
        }
        // With no such config the result is empty, not just the header.
        return new byte[0];
    }
    
    public int getInternetServiceSize() { return (int)internetServiceAddress; }
    
    public byte[] getHmiConfig(int startAddress) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        AdcProject project = getProject();
        AdcPlc plc = project.getPlcConfig();
        List<HmiModule> mods = plc.getHmiModules();
        // Returns an empty array when there are no HMI modules.
        if (mods.isEmpty())
            return baos.toByteArray();
        // Writes startAddress as four big-endian bytes, then the module count as two big-endian
        // bytes; 0x12345678 gives 12 34 56 78.
        IntStream.range(0, 4).forEach(i -> baos.write(startAddress >> (3-i)*8 & 0xff));
        int count = mods.size();
        baos.writeBytes(new byte[] { (byte)(count >> 8&0xff), (byte)(count & 0xff) });
        mods.stream().map(m -> m.getConfigData().getBytes())
                .forEach(a -> baos.write(a, 0, a.length));
        return baos.toByteArray();
    }
    
    public int getHmiSize() { return (int)hmiAddress; }
    
    public byte[] getMqttConfig() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        AdcProject project = getProject();
        AdcPlc plc = project.getPlcConfig();
        Vector<AdcMQTTDevice> mqttDevices = plc.getMQTTDevices();
        // Two zero bytes come first, then a two-byte big-endian device count, then for each device
        // three zero bytes, the low byte of its id, and its config bytes.
        baos.write(new byte[]{ 0, 0 }, 0, 2);
        int count = mqttDevices.size();
        baos.writeBytes(new byte[] { (byte)(count >> 8), (byte)count });
        int code = 0;
        for (AdcMQTTDevice dev : mqttDevices) {
            baos.writeBytes(new byte[] { 0, 0, 0, (byte)dev.getIdNumber() });
            baos.write(dev.getConfigData().getBytes(), 0, dev.getConfigData().getBytes().length);
            // Adds each device's config length minus 16. When the sum is zero, for example with no
            // devices or with every config exactly 16 bytes, an empty array is returned.
            code += dev.getConfigData().getBytes().length - 16;
        }
        return code == 0 ? new ByteArrayOutputStream().toByteArray() : baos.toByteArray();
    }
    
    @Override
    public Class<AdcTag> getTagClass() { return AdcTag.class; }
    
    public void dumpTags() {
        // Because of the shared sets, the AI and AI status keys print the same tags, and so do the
        // AO and AO status keys.
        for (Integer k : tagSetsByType.keySet()) {
            System.out.println("------ Tag Type "+k+" ------");
            TreeSet<IoTag> tagSet = tagSetsByType.get(k);
            for (IoTag tag : tagSet) {
                IoModel loc = tag.getModel();
                System.out.println(loc.getGroup()+","+loc.getBase()+","+loc.getSlot()+": "+tag.getCount()+","+tag.getByteSize()+","+tag.getAddress());
            }
            System.out.println("Tag Start Address: "+ getTagStartAddress(k));
            System.out.println("Tag Count: "+getTagCount(k));
        }
    }

    @Override
    public void dumpIoTags() {
        System.out.println("========== IO Tags ==========");
        super.dumpIoTags();
        
        // Puts high-speed tags into a TreeMap so they print in IoTag order, each with its module.
        TreeMap<IoTag,AdcHsConfigInterfaceModule> tagMap = new TreeMap<>();
        for (AdcHsConfigInterfaceModule mod : hsModuleTags.keySet()) {
            for (IoTag t : hsModuleTags.get(mod)) {
                tagMap.put(t, mod);
            }
        }
        for (IoTag t : tagMap.keySet()) {
            AdcHsConfigInterfaceModule mod = tagMap.get(t);
            IoModel loc = t.getModel();
            String locStr = loc.getGroup()+"-"+loc.getBase()+"-"+
                                loc.getSlot()+"-"+loc.getKind();
            String modname = mod.getClass().getName();
            System.out.println("0x"+ByteWriter.toHex(t.getAddress()) + '\t'+
                                    locStr + '(' + 
                            modname.substring(modname.indexOf('_')+1)+')');
            IoModel.Kind kind = loc.getKind();
            // For DI and AI tags the module's status address from getHsModuleAddresses is printed
            // as well.
            if (kind == IoModel.Kind.DI || kind == IoModel.Kind.AI) {
                int[] addr = getHsModuleAddresses(mod);
                for (int i = 0; i < addr.length; i++) {
                    System.out.println("Mode status "+(i+1)+": 0x"+
                                        ByteWriter.toHex(addr[i]));
                }
            }
        }
    }
    
    @Override
    public long addressOf(AddressSource addrRqst) {
        // Casts the argument to AdcTag, so a request of any other type throws ClassCastException.
        return getTagAddress((AdcTag)addrRqst);
    }

    @Override
    public long resolveAddress(AddressRequest addrRqst) {
        return getTagAddress((AdcTag)addrRqst);
    }

}
