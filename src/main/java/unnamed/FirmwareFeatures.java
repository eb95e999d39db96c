/*
 * Decides which optional PLC features a project or task uses, and whether the firmware version
 * configured on each module supports them. Each FirmwareFeature can carry a tester. The testers
 * run against one shared instance whose fields hold the project, the instructions of interest and
 * a map from module location to the features found there. scanProject then checks each hit against
 * a per-model table of revisions and versions, reports shortfalls to a callback, and raises each
 * module's config version to the highest one its features need. Per-scan fields are set at the
 * start of a scan and cleared at its end, so one scan must finish before the next begins.
 */
package unnamed;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.instruction.AdcInst_AIN;
import com.renlalio.common.model.instruction.AdcInst_CPS;
import com.renlalio.common.model.instruction.AdcInst_MMSEQ;
import com.renlalio.common.model.instruction.AdcInst_MSEQ;
import com.renlalio.common.model.instruction.AdcInst_PLS;
import com.renlalio.common.model.instruction.AdcInst_PST;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.HsModelIfc;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcEthernetIPServer;
import com.renlalio.common.model.plc.AdcEthernetPort;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcModuleDefine;
import com.renlalio.common.model.plc.AdcModuleKey;
import com.renlalio.common.model.plc.AdcP1Module;
import com.renlalio.common.model.plc.AdcP2ModelObject;
import com.renlalio.common.model.plc.AdcP2Module;
import com.renlalio.common.model.plc.AdcP3ModelObject;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.AdcPortKey;
import com.renlalio.common.model.plc.AdcRemoteSlaveModule;
import com.renlalio.common.model.plc.AdcSerialInterfaceModule;
import com.renlalio.common.model.plc.HybridHsInputModule;
import com.renlalio.common.model.plc.InternetServiceSMTP;
import com.renlalio.common.model.plc.amc.AdcAmcModule;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.system.AdcSystem;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

public class FirmwareFeatures {
    /**
     * Each constant is an on/off flag plus, optionally, a tester that records where the feature is
     * used, a message template with at most one %s for the module phrase, and the instruction
     * classes whose presence implies the feature.
     */
    public enum FirmwareFeature {
        MOBILE(true, FirmwareFeatures::testMobile,
                "Mobile",
                "The Mobile function is only available on newer firmware.\nPlease upgrade the firmware or disable the function on the CPU module."),
        /**
         * Uses the constructor that takes an explicit error code, so this constant has no template
         * and describeFor returns an empty string once its module is found.
         */
        BUF_CLR(true, FirmwareFeatures::testBufferClear,
                "AIN Buffer",
                Diagnostics.ErrorCode.AIN_BUFFER_OPTION_NOT_ALLOWED, AdcInst_AIN.class),
        REMOTE(true, FirmwareFeatures::testRemote,
                "P2 Remote",
                "Remote devices are only suuported by P2000 CPU with newer firmware.\nPlease upgrade the CPU firmware."),
        SCM(true, FirmwareFeatures::testScm,
                "SCM",
                "SCM modles are only supported by newer firmware.\nPlease upgrade the firmware on %s."),
        DUPLEX(true, FirmwareFeatures::testDuplex,
                "P3 Duplex",
                "Full duplex and RTS modes are only supported in P3000 with newer firmware.\nPlease upgrade the firmware on %s."),
        EIP(true, FirmwareFeatures::testEip,
                "EIP",
                "EtherNet/IP feature is only supported by CPU with newer firmware.\nPlease upgrade the CPU firmware."),
        PORT2(true, FirmwareFeatures::testPort2,
                "Port 2 Open",
                "Setting the IP Address on the Remote Ethernet port is only available on newer firmware.\nPlease upgrade the firmware or set the Remote Port to Default on the CPU module."),
        DNS(true, FirmwareFeatures::testDns,
                "DNS",
                "DNS setting is only available on newer firmware.\nPlease upgrade the firmware or remove the DNS setting on the CPU module."),
        MAIL(true, FirmwareFeatures::testMail,
                "Mail",
                "Mail accounts are only available on newer firmware.\nPlease upgrade the CPU firmware or remove the mail accounts."),
        SNTP(true, FirmwareFeatures::testSntp,
                "SNTP",
                "Network Time Service is only available on newer firmware.\nPlease upgrade the CPU firmware or disable network time service."),
        /**
         * Disabled, so featureByClass leaves AdcInst_CPS out and collectFeatures never runs this
         * tester; scanProject still runs it because it iterates every constant.
         */
        CPS(false, FirmwareFeatures::testCps,
                "CPS",
                "CPS instructions are only supported by newer firmware.\nPlease upgrade the firmware on %s.", AdcInst_CPS.class),
        PLS_PST(true, FirmwareFeatures::testPlsPst,
                "PLS & PST",
                "PLS and PST instructions are only supported by newer firmware.\nPlease upgrade the firmware on %s.", AdcInst_PLS.class, AdcInst_PST.class),
        EXTENDED_SLOTS(true, FirmwareFeatures::testExtendedSlots,
                "Extended Slots",
                "The number of modules of nine or more is only supported by newer firmware.\nPlease upgrade the CPU firmware or reduce the number of modules."),
        /**
         * Constants built from only a flag and a description have no tester and no instruction
         * classes, so scans never mark them; only their enabled flag carries information.
         */
        PX(true,
                "Protos X"),
        AMC(true,
                "Advanced Motion Controller"),
        HSC(true, FirmwareFeatures::testHsc,
                "High Speed Counter Module",
                "HSC module is only supported by newer firmware.\nPlease upgrade the firmware on %s or remove the HSC module."),
        P2W4(true, "P2000 Wave 4"),
        P1_RX(true, FirmwareFeatures::testP1Remote,
                "P1 Remote Slave",
                "P1000 remote slave is only supported by newer CPU firmware.\nPlease upgrade the CPU firmware."),
        PROVISION(false, FirmwareFeatures::isLegacyCpu,
                "ProVision HMI",
                "AWS is only supported on profire CPUs"),
        INSTICON(false,
                "Ladder Contact Icons"),
        UDS(true,"User Defined Structures"),
        ALARMS(false,"Alarms"),
        /**
         * Enabled only when the os.name system property contains "Windows", evaluated once when
         * the enum class initializes.
         */
        SIMULATOR(System.getProperty("os.name").contains("Windows"), "Virtual PLC Simulator"),
        MQTT(true, "Message Queue Telemetry Transport"),
        PROFIRE(true, "ProFire"),
        GS20(true, "GS20 Drives"),
        AMC_CONFIG_CHG(true, FirmwareFeatures::testAmcConfigChange,
                "AMC Config Change",
                "AMC Configuration Parameters have been re-defined.\nPlease update the Firmware on %s"),
        AMC_WAVE2(true, FirmwareFeatures::testAmcWave2,
                "AMC Wave 2",
                "The MMSEQ instruction and improved MSEQ instruction using new commands are only supported  by newer firmware.  Please upgrade the firmware on %s.", AdcInst_MMSEQ.class, AdcInst_MSEQ.class),
        RECIPES(false,
                "Recipes"),
        VCI1(true,
                "Variable Comm Instructions (VCI) - Legacy Devices Updated"),
        VCI2(true,
                "Variable Comm Instructions (VCI) - New Modbus Devices and Instructions"),
        ASPS(true, "Serial- Read/Write System Parameters"),
        FILEOPS(true, "File Operations and Data Logging"),
        GS30(true, "GS30 Drives"),
        ALLOW_OLD_LEGACY_FIRMWARE(false, "Allow old legacy firmware"),
        UDI(true, "User Defined Instructions"),
        UDI_MOTION(false, "User Defined Instructions - Motion Devices and Instructions"),
        UDI_NETW(true, "User Defined Instructions - NETW Instruction"),
        AMC_WAVE3(true, FirmwareFeatures::testAmcWave3,
                "AMC Wave 3",
                "Backlash compensation is only supported  by newer firmware.  Please upgrade the firmware on %s."),
        VERSION_CONTROL(true, "Project version control repo management using Git"),
        P1_1011_DR(false, "P1 Brick CPUs-Relay Out"),
        /**
         * The extra consumer runs once during enum initialization with this constant's enabled
         * flag, so the DTLS options are set as soon as FirmwareFeature is first loaded.
         */
        DTLS_CONNECTION_UPGRADE(true, "Upgrade UDP channel connections to use DTLS if supported by the CPU",
                createDtlsUpdater()),
        STRUCTURED_TEXT(true, "Structured Text"),
        P1_MINI_BRICK(true, "P1 Mini Brick"),
        PROJECT_CHECKSUM(true, "Project Checksum Validation"),
        P1_1011_DD(false, "P1 Brick CPUs-Digital Out"),
        P1_1022(false, "P1 Brick CPUs-HS Out"),
        P2_02LC(false, "Load Cell module and LCC instruction"),
        NETWORK_DRIVE(false, "Network Drive Hardware Configuration"),
        SAVE_TAG_VALUES(true, "Save tag values to/from CPU");

        /**
         * Fixed at construction; featureByClass skips constants where it is false.
         */
        private boolean enabled;

        /**
         * Called with the shared FirmwareFeatures instance; the method references are unbound, so
         * each one invokes the named private test method on that instance. Null for constants
         * built without a tester.
         */
        private Consumer<FirmwareFeatures> tester;
        private String description;
        /**
         * Format string with an optional %s for the module phrase; null when the constant has no
         * message, and describeFor then yields an empty string.
         */
        private String template;
        /**
         * Set to INVAL_CONFIG_VERSION by the template constructor, to the caller's code by the
         * error-code constructor, and left null by the description-only constructors.
         */
        private Diagnostics.ErrorCode exType;
        /**
         * Instruction types whose presence implies this feature; empty for constants not tied to
         * instructions.
         */
        private List<Class<?>> instClz;

        /**
         * Builds a fresh map on each call from the instruction classes of every enabled constant;
         * for example, AdcInst_PLS and AdcInst_PST both map to PLS_PST. Collectors.toMap throws
         * IllegalStateException on a duplicate key, so a class may belong to at most one enabled
         * feature.
         */
        public static Map<Class<?>, FirmwareFeature> featureByClass() {
            return Stream.of(values())
                    .filter(f -> f.enabled && !f.instClz.isEmpty())
                    .flatMap(f -> f.instClz.stream()
                            .map(c -> new AbstractMap.SimpleEntry<>(c, f)))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        FirmwareFeature(boolean enabled, Consumer<FirmwareFeatures> tester, String description, String template, Class<?> ... instClz) {
            this.enabled = enabled;
            this.tester = tester;
            this.description = description;
            this.template = template;
            this.exType = Diagnostics.ErrorCode.INVAL_CONFIG_VERSION;
            // Arrays.asList wraps the varargs array; when no classes are passed the list is empty,
            // and featureByClass filters the constant out.
            this.instClz = Arrays.asList(instClz);
        }

        FirmwareFeature(boolean enabled, Consumer<FirmwareFeatures> tester, String description, Diagnostics.ErrorCode type, Class<?> ... instClz) {
            this.enabled = enabled;
            this.tester = tester;
            this.description = description;
            this.exType = type;
            this.instClz = Arrays.asList(instClz);
        }

        FirmwareFeature(boolean enabled, String description) {
            this.enabled = enabled;
            this.description = description;
            // Tester, template and exType stay null here; the empty list keeps the isEmpty check
            // in featureByClass from failing.
            instClz = Collections.emptyList();
        }

        @SafeVarargs
        FirmwareFeature(boolean enabled, String description, Consumer<Boolean>... consumers) {
            this(enabled, description);
            // Each consumer runs while this constant is still being created, receiving its enabled
            // flag.
            for (Consumer<Boolean> c : consumers) {
                c.accept(enabled);
            }
        }

        private static Consumer<Boolean> createDtlsUpdater() {
            // invokeLater defers the four setter calls to the Swing event thread. Each option ends
            // up true only when the feature is enabled and AdcSystem reports that option as
            // supported, so a disabled feature clears all four.
            return b -> SwingUtilities.invokeLater(() -> {
                ConfigManager.setFirstDtlsOption(b && AdcSystem.isFirstDtlsOptionSupported());
                ConfigManager.setSecondDtlsOption(b && AdcSystem.isSecondDtlsOptionSupported());
                ConnectionSettings.setThirdDtlsOption(b && AdcSystem.isThirdDtlsOptionSupported());
                ConnectionSettings.setFourthDtlsOption(b && AdcSystem.isFourthDtlsOptionSupported());
            });
        }

        /**
         * Null for constants built with only a flag and a description.
         */
        public Diagnostics.ErrorCode getExceptionType() {return exType;}

        /**
         * Builds the user message for a feature found at a location. With no location, or no
         * module there, the generic not-allowed message is returned; with a module but no
         * template, an empty string. Otherwise %s becomes a phrase chosen by module type: "the
         * CPU", a remote slave by group, an AMC module by part number and node (the location's
         * group), or any other module by part number and the location's string form. Templates
         * without %s ignore the phrase, as String.format drops extra arguments.
         */
        public String describeFor(AdcPlc plc, ModuleLocation k) {
            AdcModule module = k != null ? plc.getAdminModule(k.getGroup(), k.getBase(), k.getSlot()) : null;
            return module == null ? "Feature '" + description + "' is not allowed to be transferred." :
                    template == null ? "" : String.format(template,
                            module instanceof AdcCpuModule ? "the CPU" :
                                    module instanceof AdcRemoteSlaveModule ? "the remote slave at group " + k.getGroup() : 
                                    module instanceof AdcAmcModule ? "the " + module.getPartNumber() 
                                        + " module at node " + k.getGroup() : 
                                "the " + module.getPartNumber() + " module at " + k.toString());
        }

        public boolean isEnabled() {return enabled;}

        private void runTester(FirmwareFeatures su) {
            // Constants without a tester are skipped silently.
            if (tester != null)
                tester.accept(su);
        }

        /**
         * Returns the description, which FirmwareRevision.toString joins into revision labels.
         */
        @Override
        public String toString() {return description;}
    }

    /**
     * Each revision includes version increase for the firmware or the software;
     * its name describes features added in the revision. The order of definition
     * should correspond to an increase of firmware or software version.
     */
    enum FirmwareRevision {
        /**
         * INITIAL is the only legacy revision and BASE adds no features. toCsv places each version
         * in the column given by its revision's ordinal.
         */
        INITIAL(true),
        BASE,
        /**
         * MOBILE and BUF_CLR arrive in the same revision, so one model version covers both.
         */
        MOBILE_BUF_CLR(FirmwareFeature.MOBILE, FirmwareFeature.BUF_CLR),
        SER_EIP(FirmwareFeature.SCM, FirmwareFeature.DUPLEX, FirmwareFeature.EIP),
        REMOTE(FirmwareFeature.REMOTE),
        INETSVC(FirmwareFeature.DNS, FirmwareFeature.MAIL, FirmwareFeature.SNTP),
        LONG_BASE_HSC(FirmwareFeature.EXTENDED_SLOTS, FirmwareFeature.HSC),
        P1_REMOTE(FirmwareFeature.P1_RX),
        PLS_PST(FirmwareFeature.PLS_PST),
        AMC_CONFIG_CHG(FirmwareFeature.AMC_CONFIG_CHG),
        AMC_WAVE2(FirmwareFeature.AMC_WAVE2),
        PORT_2_OPEN(FirmwareFeature.PORT2),
        AMC_WAVE3(FirmwareFeature.AMC_WAVE3);

        /**
         * Every feature that some revision introduces. scanProject uses it to tell a feature that
         * no revision offers (reported with a null location) from one that is merely missing for a
         * model (not reported). Static fields initialize after the constants, so values() is
         * complete here.
         */
        private static Set<FirmwareFeature> allFeatures = Stream.of(values())
                .flatMap(b -> b.features.stream())
                .collect(Collectors.toCollection(HashSet::new));

        /**
         * True only for INITIAL; the feature constructor leaves it false.
         */
        private boolean legacy;
        /**
         * Features this revision introduces; duplicates across revisions are not checked, and
         * versionFor takes the first revision that matches.
         */
        private List<FirmwareFeature> features;

        FirmwareRevision(boolean legacy) {
            this.legacy = legacy;
            this.features = Collections.emptyList();
        }

        FirmwareRevision(FirmwareFeature... featureList) {
            // With no arguments, as for BASE, the list is empty.
            features = Stream.of(featureList).collect(Collectors.toList());
        }

        private boolean includes(FirmwareFeature feature) {return features.contains(feature);}

        /**
         * Version label to show a user.
         */
        @Override
        public String toString() {
            // Gives, for example, "Legacy" for INITIAL, "Base" for BASE and "Mobile/AIN Buffer"
            // for MOBILE_BUF_CLR, built from each feature's description.
            return legacy ? "Legacy" : features.isEmpty() ? "Base" :
                    features.stream().map(FirmwareFeature::toString).collect(Collectors.joining("/"));
        }
    }

    /**
     * Single shared instance. Its constructor fills the version tables once, and every static
     * entry point reuses its per-scan fields.
     */
    private static final FirmwareFeatures instance = new FirmwareFeatures();

    /**
     * Collects the features used by the instructions of a task, for the
     * features that are tied to instruction types.
     */
    public static List<FirmwareFeatures.FirmwareFeature> featuresFor(AdcTask task) {
        // The result flattens the per-location sets without merging them, so a feature found at
        // two locations appears twice.
        return instance.collectFeatures(task);
    }

    /**
     * Scans project configuration and reports features that are used in the
     * project but not supported by the configured firmware of their module.
     * Raises the configured version of each module to the version its
     * features require, when the configured one is lower.
     *
     * @param consumer receives each unsupported feature and its module location
     */
    public static void reportFeatures(AdcProject project, BiConsumer<FirmwareFeatures.FirmwareFeature, ModuleLocation> consumer) {
        // The consumer receives features in FirmwareFeature declaration order. A null location
        // means that no firmware revision introduces the feature at all.
        instance.scanProject(project, consumer);
    }

    public static AdcVersionId minVersion(int modelId) {
        // Model IDs never passed to addVersions have no entry, so both minVersion and maxVersion
        // return null for them.
        SortedSet<AdcVersionId> versions = instance.versionsByModel.get(modelId);
        return versions == null ? null : versions.first();
    }

    public static AdcVersionId maxVersion(int modelId) {
        SortedSet<AdcVersionId> versions = instance.versionsByModel.get(modelId);
        return versions == null ? null : versions.last();
    }

    /**
     * Converts firmware features set into a CSV table to review or compare a set
     * of models and versions that support these versions.
     */
    public static String toCsv() {
        // Rows are joined with the platform line separator, and the header row lists one column
        // per revision in ordinal order after "Module".
        String s = System.lineSeparator();

        String empty = "";
        // Seed for the reduce: its key records the previous revision, starting at INITIAL (ordinal
        // 0), and its value holds the row text built so far.
        AbstractMap.SimpleEntry<Map.Entry<FirmwareRevision, AdcVersionId>, String> entry = new AbstractMap.SimpleEntry<>(
                new AbstractMap.SimpleEntry<>(FirmwareRevision.INITIAL, null), empty);

        return "Module," + Stream.of(FirmwareRevision.values())
                .map(FirmwareRevision::toString).collect(Collectors.joining(",")) + s
                + instance.featureVersions.entrySet().stream()
                .map(e -> e.getKey() + "," +
                        e.getValue().entrySet().stream()
                                .map(f -> new AbstractMap.SimpleEntry<>(f, empty))
                                .reduce(entry, (acc, next) -> new AbstractMap.SimpleEntry<>(next.getKey(),
                                        acc.getValue() +
                                                IntStream.range(acc.getKey().getKey().ordinal(), next.getKey().getKey().ordinal())
                                            .mapToObj(i -> ",").collect(Collectors.joining()) +
                                                next.getKey().getValue()))
                                .getValue())
                .collect(Collectors.joining(s));
    }

    // instance fields

    private final List<ModuleLocation> cpuLocations = Arrays.asList(AdcModuleKey.getCpuModuleKey().getLocation());

    /**
     * Per model, the version at which each listed revision becomes available, in the order given
     * to addVersions; the outer LinkedHashMap keeps the constructor's model order for CSV rows.
     */
    private final Map<AdcModuleDefine.ModelDef, Map<FirmwareRevision, AdcVersionId>> featureVersions = new LinkedHashMap<>();

    /** firmware versions for each model ID */
    private final Map<Integer, SortedSet<AdcVersionId>> versionsByModel = new HashMap<>();

    /**
     * Non-null only during scanProject; the configuration testers dereference it directly.
     */
    private AdcProject project;

    /**
     * Instructions of the feature-tied types for the current scan; null between scans.
     */
    private List<?> instructions;

    /**
     * Filled by markFeature during a scan, mapping each module location to the features detected
     * there; cleared at the start and end of every scan.
     */
    private final Map<ModuleLocation, Set<FirmwareFeature>> locationFeatures = new HashMap<>();

    private FirmwareFeatures() {
        // Each call lists one model's revision/version pairs in ascending revision order, which
        // toCsv relies on. A revision left out of a model means versionFor returns null for that
        // revision's features on that model.
        addVersions(AdcModuleDefine.P3ModelDef.P3_550,
            FirmwareRevision.INITIAL, "1.0.8.16",
            FirmwareRevision.BASE, "1.1.0.1",
            FirmwareRevision.MOBILE_BUF_CLR, "1.1.0.1",
            FirmwareRevision.SER_EIP, "1.1.0.2",
            FirmwareRevision.INETSVC, "1.1.0.5",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");

        // P3_550E lists neither MOBILE_BUF_CLR nor SER_EIP, so scanProject does not report MOBILE,
        // BUF_CLR, SCM, DUPLEX or EIP against this model.
        addVersions(AdcModuleDefine.P3ModelDef.P3_550E,
            FirmwareRevision.BASE, "1.1.0.2",
            FirmwareRevision.INETSVC, "1.1.0.5",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");

        addVersions(AdcModuleDefine.P3ModelDef.P3_530,
            FirmwareRevision.BASE, "1.1.0.1",
            FirmwareRevision.MOBILE_BUF_CLR, "1.1.0.1",
            FirmwareRevision.SER_EIP, "1.1.0.2",
            FirmwareRevision.INETSVC, "1.1.0.5",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");

        addVersions(AdcModuleDefine.P3ModelDef.P3_RS,
            FirmwareRevision.INITIAL, "1.0.8.16",
            FirmwareRevision.BASE, "1.1.0.1",
            FirmwareRevision.MOBILE_BUF_CLR, "1.1.0.1",
            FirmwareRevision.SER_EIP, "1.1.0.2",
            FirmwareRevision.INETSVC, "1.1.0.5",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");

        addVersions(AdcModuleDefine.P3ModelDef.P3_RX,
            FirmwareRevision.BASE, "1.1.0.1",
            FirmwareRevision.MOBILE_BUF_CLR, "1.1.0.1",
            FirmwareRevision.SER_EIP, "1.1.0.2",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");

        addVersions(AdcModuleDefine.P3ModelDef.P3_RX1,
            FirmwareRevision.BASE, "1.1.0.1",
            FirmwareRevision.MOBILE_BUF_CLR, "1.1.0.1",
            FirmwareRevision.SER_EIP, "1.1.0.2",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");

        addVersions(AdcModuleDefine.P3ModelDef.P3_ESCM,
            FirmwareRevision.BASE, "1.0.0.1");

        addVersions(AdcModuleDefine.P3ModelDef.P3_HSO,
            FirmwareRevision.BASE, "2.0.0.0");
        addVersions(AdcModuleDefine.P3ModelDef.P3_HSI,
            FirmwareRevision.BASE, "2.0.0.0",
            FirmwareRevision.PLS_PST, "3.0.0.0");
        addVersions(AdcModuleDefine.P3ModelDef.P3_SCM,
            FirmwareRevision.BASE, "1.0.0.0");

        addVersions(AdcModuleDefine.P2ModelDef.P2_550,
            FirmwareRevision.BASE, "1.1.0.1",
            FirmwareRevision.SER_EIP, "1.1.0.2",
            FirmwareRevision.REMOTE, "1.1.0.3",
            FirmwareRevision.INETSVC, "1.1.0.5",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6",
            FirmwareRevision.P1_REMOTE, "1.1.0.7");
        addVersions(AdcModuleDefine.P2ModelDef.P2_622,
            FirmwareRevision.BASE, "1.2.0.1");
        addVersions(AdcModuleDefine.P2ModelDef.P2_RS,
            FirmwareRevision.BASE, "1.1.0.1",
            FirmwareRevision.SER_EIP, "1.1.0.2",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");
        addVersions(AdcModuleDefine.P2ModelDef.P2_RX,
            FirmwareRevision.BASE, "1.1.0.1",
            FirmwareRevision.SER_EIP, "1.1.0.2",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");

        addVersions(AdcModuleDefine.P2ModelDef.P2_HSO,
            FirmwareRevision.BASE, "2.0.0.0");
        addVersions(AdcModuleDefine.P2ModelDef.P2_HSI,
            FirmwareRevision.BASE, "2.0.0.0",
            FirmwareRevision.PLS_PST, "3.0.0.0");
        addVersions(AdcModuleDefine.P2ModelDef.P2_SCM,
            FirmwareRevision.BASE, "1.0.0.0");

        addVersions(AdcModuleDefine.P1ModelDef.P1_540,
            FirmwareRevision.BASE, "1.1.0.3",
            FirmwareRevision.INETSVC, "1.1.0.5",
            FirmwareRevision.LONG_BASE_HSC, "1.1.0.6");
        addVersions(AdcModuleDefine.P1ModelDef.P1_550,
            FirmwareRevision.BASE, "1.1.0.6",
            FirmwareRevision.P1_REMOTE, "1.1.0.7");
        addVersions(AdcModuleDefine.P1ModelDef.P1_RX,
            FirmwareRevision.BASE, "1.1.0.7");

        addVersions(AdcModuleDefine.AmcModuleDef.AMC1,
                FirmwareRevision.BASE, "1.0.0.0",
                FirmwareRevision.AMC_CONFIG_CHG, "1.0.0.1",
                FirmwareRevision.AMC_WAVE2, "1.0.0.2",
                FirmwareRevision.AMC_WAVE3, "1.0.0.3");
        addVersions(AdcModuleDefine.AmcModuleDef.AMC2,
                FirmwareRevision.BASE, "1.0.0.0",
                FirmwareRevision.AMC_CONFIG_CHG, "1.0.0.1",
                FirmwareRevision.AMC_WAVE2, "1.0.0.2",
                FirmwareRevision.AMC_WAVE3, "1.0.0.3");
        addVersions(AdcModuleDefine.AmcModuleDef.AMC3,
                FirmwareRevision.BASE, "1.0.0.0",
                FirmwareRevision.AMC_CONFIG_CHG, "1.0.0.1",
                FirmwareRevision.AMC_WAVE2, "1.0.0.2",
                FirmwareRevision.AMC_WAVE3, "1.0.0.3");
        addVersions(AdcModuleDefine.AmcModuleDef.AMC4,
                FirmwareRevision.BASE, "1.0.0.0",
                FirmwareRevision.AMC_CONFIG_CHG, "1.0.0.1",
                FirmwareRevision.AMC_WAVE2, "1.0.0.2",
                FirmwareRevision.AMC_WAVE3, "1.0.0.3");
    }

    /**
     * Takes alternating FirmwareRevision and version-string arguments. A swapped pair throws
     * ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException. Versions
     * accumulate in the model ID's sorted set across calls, while a repeated definition replaces
     * its earlier revision map.
     */
    private void addVersions(AdcModuleDefine.ModelDef definition, Object... verAndIds) {
        Map<FirmwareRevision, AdcVersionId> versions = new LinkedHashMap<>();
        for (int i = 0; i < verAndIds.length; i += 2) {
            AdcVersionId version = new AdcVersionId((String)verAndIds[i + 1]);
            versions.put((FirmwareRevision)verAndIds[i], version);

            int model = definition.getId();
            SortedSet<AdcVersionId> versionsSet = versionsByModel.get(model);
            // Creates the model's TreeSet on first use so min and max come from its ordering.
            if (versionsSet == null) {
                versionsSet = new TreeSet<>();
                versionsByModel.put(model, versionsSet);
            }
            versionsSet.add(version);
        }
        featureVersions.put(definition, versions);
    }

    /**
     * Returns the version of the first revision in this model's table that introduces the feature,
     * or null when the model has no table or its table skips that revision. For a P2_550 and SNTP,
     * this is the INETSVC entry, 1.1.0.5.
     */
    private AdcVersionId versionFor(AdcModule module, FirmwareFeature feature) {
        Map<FirmwareRevision, AdcVersionId> versions = featureVersions.get(module.getModelDef());
        return versions != null ? versions.entrySet().stream()
                .filter(e -> e.getKey().includes(feature))
                .map(Map.Entry::getValue).findFirst().orElse(null) : null;
    }

    private AdcVersionId requiredVersionFor(AdcModule module, Set<FirmwareFeature> features) {
        Map<FirmwareRevision, AdcVersionId> versions = featureVersions.get(module.getModelDef());
        AdcVersionId def = versions == null ? null : versions.get(FirmwareRevision.BASE);
        return features == null ? def : features.stream()
                .map(f -> versionFor(module, f))
                .filter(Objects::nonNull)
                .sorted((x, y) -> y.compareTo(x))
                .findFirst().orElse(def);
    }

    /**
     * Only the testers of enabled, instruction-tied features run here. A feature mapped from two
     * classes, such as PLS_PST or AMC_WAVE2, runs twice, and the per-location sets absorb the
     * repeat.
     */
    private List<FirmwareFeatures.FirmwareFeature> collectFeatures(AdcTask task) {
        Map<Class<?>, FirmwareFeature> featureByClass = FirmwareFeature.featureByClass();
        // Restricts the task's instructions to the classes the running testers look for.
        instructions = task.getInstructions(false, featureByClass.keySet().stream().toArray(Class<?>[]::new));
        locationFeatures.clear();
        featureByClass.values().stream().forEach(feature -> feature.runTester(this));
        List<FirmwareFeatures.FirmwareFeature> features = locationFeatures.values().stream()
                .flatMap(Set::stream).collect(Collectors.toList());
        // Clears the per-scan state so the shared instance keeps no task data between calls.
        instructions = null;
        locationFeatures.clear();
        return features;
    }

    private void scanProject(AdcProject project, BiConsumer<FirmwareFeatures.FirmwareFeature, ModuleLocation> consumer) {
        this.project = project;
        // Instruction-tied testers iterate this list, while the configuration testers read project
        // instead.
        instructions = project.getInstructions(FirmwareFeature.featureByClass().keySet().stream().toList());
        locationFeatures.clear();
        // Runs every constant's tester, whether or not the constant is enabled, so
        // locationFeatures is complete before any comparison starts.
        Stream.of(FirmwareFeatures.FirmwareFeature.values()).forEach(feature -> feature.runTester(this));
        AdcPlc plc = project.getPlcConfig();
        // Reports are grouped by feature in declaration order; within one feature, locations
        // follow HashMap iteration order.
        Stream.of(FirmwareFeatures.FirmwareFeature.values())
            .forEach(feature -> locationFeatures.keySet().stream()
                .filter(k -> locationFeatures.get(k).contains(feature))
                .forEach(k -> {
                        AdcModule module = plc.getAdminModule(k.getGroup(), k.getBase(), k.getSlot());
                        // Modules with no configured version are not reported here; the later pass
                        // assigns them one.
                        AdcVersionId ver = module == null ? null : module.getConfigVersion();
                        if (ver != null) {
                            AdcVersionId featureVer = versionFor(module, feature);
                            if (featureVer == null ? !FirmwareRevision.allFeatures.contains(feature)
                                    : ver.compareTo(featureVer) < 0)
                            {
                                consumer.accept(feature, featureVer == null ? null : k);
                            }
                        }
                    }));
        // assign needed version to all modules
        plc.getBaseGroups().forEach(g -> g.getChassis().forEach(b -> b.getSlots().stream()
            .forEach(s -> {
                // This pass runs after reporting, so reports reflect the versions as configured
                // before any raise.
                int group = g.getGroupNumber();
                int base = b.getBaseNumber();
                int slot = s.getSlotNumber();
                AdcModule module = plc.getAdminModule(group, base, slot);
                Map<FirmwareRevision, AdcVersionId> versions;
                // Only modules whose model has a non-empty version table take part.
                if (module != null && (versions = featureVersions.get(module.getModelDef())) != null
                        && !versions.isEmpty())
                {
                    // A location with no marked features gets its model's BASE version as the
                    // minimum.
                    AdcVersionId minVersion = requiredVersionFor(module, locationFeatures.get(new ModuleLocation(group, base, slot)));
                    AdcVersionId currentVersion = module.getConfigVersion();
                    if (minVersion != null && (currentVersion == null || minVersion.compareTo(currentVersion) > 0)) {
                        module.setConfigVersion(minVersion);
                    }
                }})));
        // Drops the per-scan references so the shared instance keeps no project data after the
        // scan.
        this.project = null;
        instructions = null;
        locationFeatures.clear();
    }

    /**
     * Records the feature at every location the mapper returns, but only when obj is an instance
     * of clz (null never is) and check accepts it. Exceptions thrown by check propagate. Those
     * thrown by the mapper or while recording, including a null location list, are logged and
     * swallowed, so the remaining testers still run.
     */
    private <T> void markFeature(Predicate<T> check, Class<T> clz, Object obj,
            Function<T, List<ModuleLocation>> mapper, FirmwareFeature feature) {
        T target;

        if (clz.isInstance(obj) && check.test(target = clz.cast(obj))) {
            try {
                mapper.apply(target).forEach(k -> {
                    Set<FirmwareFeature> features = locationFeatures.get(k);
                    // Creates the location's set on first use; marking the same feature twice
                    // leaves the set unchanged.
                    if (features == null) locationFeatures.put(k, features = new HashSet<>());
                    features.add(feature);
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    private void testMobile() {
        // Marks the CPU location when its Ethernet is available and the mobile option is set on
        // its Ethernet properties.
        markFeature(m -> m.isEthernetAvailable() && m.getEthernetProperty(AdcEthernetPort::getMobileOption, false),
            AdcCpuModule.class, project.getPlcConfig().getCpuModule(), module -> cpuLocations, FirmwareFeature.MOBILE);
    }

    private void testBufferClear() {
        // Without a project the registry stays null and the mapper returns the CPU location.
        CmPortRegistry cmPorts = project != null ? CmPortRegistry.of(project) : null;
        // Marks, for each AIN instruction with getNoBufferClearing set, the location of the port
        // it names, looked up in the project's port registry.
        instructions.forEach(o -> markFeature(i -> i.getNoBufferClearing(), AdcInst_AIN.class, o,
                i -> cmPorts != null ? Arrays.asList(((AdcPortKey) cmPorts.get(i.getPortName())).getLocation()) : cpuLocations, 
                FirmwareFeature.BUF_CLR));
    }

    private void testRemote() {
        // Marks the CPU when it is a P2 model object and the PLC has any remote base group, or a
        // non-empty getEdrives or getPxSystem.
        markFeature(plc -> plc.getCpuModule() instanceof AdcP2ModelObject
                && (!plc.getRemoteBaseGroups().isEmpty()
                    || !plc.getEdrives().isEmpty()
                    || !plc.getPxSystem().isEmpty()),
                AdcPlc.class, project.getPlcConfig(), plc -> cpuLocations, FirmwareFeature.REMOTE);
    }

    private void testScm() {
        // A base group with a P3 head module is marked at base 1, slot 0 of its group when it
        // holds any serial interface module. The one-element array carries the count out of the
        // check lambda.
        boolean foundScm = project.getPlcConfig().getBaseGroups().stream().map(g -> {
                int[] scms = new int[] {0};
                markFeature(grp -> {
                        if (grp.getHeadModule() instanceof AdcP3ModelObject) {
                            grp.applyOnModules(AdcSerialInterfaceModule.class, module -> scms[0]++);
                        }
                        return scms[0] > 0;
                    }, AdcBaseGroup.class, g, grp -> Arrays.asList(
                        new ModuleLocation(grp.getGroupNumber(), 1, 0)),
                    FirmwareFeature.SCM);
                return scms[0] > 0;
            }).reduce(false, (found, next) -> found | next);
        // Boxing foundScm lets markFeature's Boolean check also mark the CPU when any group
        // qualified.
        markFeature(found -> found, Boolean.class, foundScm, found -> cpuLocations, FirmwareFeature.SCM);
    }

    private void testDuplex() {
        // Marks a group with a P3 head at (group, 1, 0) when any of its hub's serial ports with
        // port type 0 has a positive duplex or RTS mode.
        project.getPlcConfig().getBaseGroups().forEach(g -> markFeature(
            b -> b.getHeadModule() instanceof AdcP3ModelObject
                && Stream.of(b.getHubModule().getSerialPorts())
                    .anyMatch(p -> p.getPortType() == 0
                        && (p.getDuplexMode() > 0 || p.getRtsMode() > 0)),
            AdcBaseGroup.class, g, grp -> Arrays.asList(new ModuleLocation(grp.getGroupNumber(), 1, 0)),
            FirmwareFeature.DUPLEX));
    }

    private void testEip() {
        // Marks the CPU when any EIP device is configured or the internal EtherNet/IP server is
        // enabled.
        markFeature(plc -> !plc.getEipDevices().isEmpty() || plc.getInternalServer(AdcEthernetIPServer.class).getEnable(),
            AdcPlc.class, project.getPlcConfig(), plc -> cpuLocations, FirmwareFeature.EIP);
    }

    private void testPort2() {
        // Marks the CPU when it has a user-defined remote port and some non-external Ethernet port
        // uses user-defined configuration settings.
        markFeature(cpu -> cpu.hasUserDefinedRemotePort()
            && Stream.of(cpu.getEthernetPorts())
                .anyMatch(p -> !p.isExternal()
                    && p.getConfigModeEnum() == AdcEthernetPort.ConfigurationMode.USER_DEFINED_CONFIG_SETTINGS),
            AdcCpuModule.class, project.getPlcConfig().getCpuModule(), cpu -> cpuLocations, FirmwareFeature.PORT2);
    }

    private void testDns() {
        // Marks the CPU when its Ethernet property isDnsStatic is true.
        markFeature(m -> m.getEthernetProperty(AdcEthernetPort::isDnsStatic, false),
            AdcCpuModule.class, project.getPlcConfig().getCpuModule(), module -> cpuLocations, FirmwareFeature.DNS);
    }

    private void testMail() {
        // Marks the CPU when any configured internet service is an SMTP service.
        markFeature(plc -> plc.getInternetServices().stream().anyMatch(s -> s instanceof InternetServiceSMTP),
            AdcPlc.class, project.getPlcConfig(), plc -> cpuLocations, FirmwareFeature.MAIL);
    }

    private void testSntp() {
        // Marks the CPU when the SNTP service is enabled.
        markFeature(plc -> plc.getSntpService().getEnabled(), AdcPlc.class, project.getPlcConfig(), plc -> cpuLocations,
            FirmwareFeature.SNTP);
    }

    private void testCps() {
        CmPortRegistry cmPorts = project != null ? CmPortRegistry.of(project) : null;
        // Every CPS instruction counts, and its location is that of the port it names.
        instructions.forEach(o -> markFeature(i -> true, AdcInst_CPS.class, o,
                i -> cmPorts != null ? Arrays.asList(((AdcPortKey) cmPorts.get(i.getPortName())).getLocation()) : null, FirmwareFeature.CPS));
    }

    private void testPlsPst() {
        AdcPlc plc = project != null ? project.getPlcConfig() : null;
        HsChannelMap channels = project != null ? HsChannelMap.of(project) : null;
        // The check admits PLS and PST instructions, and the mapper casts each one to
        // HsInputNameInstruction to read its channel name. The location comes from channel name to
        // channel index to getHsModuleLocation.
        instructions.forEach(o -> markFeature(i -> i instanceof AdcInst_PLS || i instanceof AdcInst_PST, AdcInstruction.class, o,
                i -> channels != null ? Arrays.asList(new ModuleLocation(plc.getHsModuleLocation(
                channels.channelIndex(((HsModelIfc.HsInputNameInstruction)i).getChannelName())))) : cpuLocations,
                FirmwareFeature.PLS_PST));
    }

    private void testAmcWave2() {
        AdcPlc plc = project != null ? project.getPlcConfig() : null;
        instructions.forEach(o -> markFeature(
                i -> i instanceof AdcInst_MMSEQ || i instanceof AdcInst_MSEQ && ((AdcInst_MSEQ)i).usesNewFeatures(),
                AdcInstruction.class, o,
                i -> project != null ? Arrays.asList(new ModuleLocation(plc.getHsModuleLocation(plc.getAmcModule(((HsModelIfc.HsModuleNameInstruction)i).getModuleName())))) : cpuLocations,
                FirmwareFeature.AMC_WAVE2));
    }
    private void testAmcConfigChange() {
        // Marks every AMC module at (node number, 1, 1), regardless of its settings.
        project.getPlcConfig().getAmcModules().forEach(m -> markFeature(mod -> true, AdcAmcModule.class, m,
                mod -> Arrays.asList(new ModuleLocation(m.getNodeNumber(),1,1)), FirmwareFeature.AMC_CONFIG_CHG));
    }

    private void testAmcWave3() {
        // Marks at (node number, 1, 1) only the AMC modules for which moduleUsesBacklashComp
        // returns true.
        project.getPlcConfig().getAmcModules().forEach(m -> markFeature(mod -> mod.moduleUsesBacklashComp(), AdcAmcModule.class, m,
                mod -> Arrays.asList(new ModuleLocation(m.getNodeNumber(),1,1)),FirmwareFeature.AMC_WAVE3));
    }
    
    private void testHsc() {
        // Marks a group at (group, 1, 0) when any slot on any of its chassis holds a
        // HybridHsInputModule.
        project.getPlcConfig().getBaseGroups().forEach(g -> markFeature(
            grp -> grp.getChassis().stream()
                .anyMatch(b -> b.getSlots().stream()
                        .anyMatch(s -> s.getAdminModule() instanceof HybridHsInputModule)),
            AdcBaseGroup.class, g, grp -> Arrays.asList(new ModuleLocation(grp.getGroupNumber(), 1, 0)),
            FirmwareFeature.HSC));
    }

    private void testExtendedSlots() {
        // Looks only at base chassis 1 of the local group. It marks the CPU when slot 0 holds a
        // P1_540 and getNumModules exceeds 9, for example with 10 modules.
        markFeature(b -> b.getAdminModule(0) instanceof AdcModule_P1_540 && b.getNumModules() > 9,
            AdcBaseChassis.class, project.getPlcConfig().getLocalBaseGroup().getBaseChassis(1), b -> cpuLocations,
            FirmwareFeature.EXTENDED_SLOTS);
    }

    private void testP1Remote() {
        // Stream.of on the single CPU makes allMatch test just that module: it must be a
        // RemoteInterface and also a P1 or P2 module. The PLC also needs a remote group whose hub
        // is a P1 module.
        markFeature(plc -> Stream.of(plc.getCpuModule())
                .allMatch(m -> m instanceof AdcCpuModule.RemoteInterface
                    && (m instanceof AdcP1Module || m instanceof AdcP2Module))
                && plc.getRemoteBaseGroups().stream()
                    .anyMatch(grp -> grp.getHubModule() instanceof AdcP1Module),
            AdcPlc.class, project.getPlcConfig(), plc -> cpuLocations, FirmwareFeature.P1_RX);
    }

    private boolean isLegacyCpu() {
        // True when the CPU module reports itself as legacy and is not a P1_412.
        return project.getPlcConfig().getCpuModule().isLegacy() && !project.getPlcConfig().getCpuModule().isP1_412();
    }
}
