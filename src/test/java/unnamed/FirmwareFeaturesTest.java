/*
 * Checks FirmwareFeatures on small projects: reporting a feature that the CPU's configured
 * firmware lacks, listing the features a ladder task needs, and the CSV of versions per model. It
 * also checks the argument binding and type checks of Instruction. The projects here are not set
 * as current through AdcSystem.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.instruction.AdcInst_PLS;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.InternetServiceSMTP;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;

class FirmwareFeaturesTest {

    @Test
    void mailOnTooOldCpuFirmwareIsReportedAndTheConfigVersionRaised() {
        AdcProject project = AdcProject.NewProject();
        AdcPlc plc = project.getPlcConfig();
        plc.getLocalBaseGroup().getChassis().add(new AdcBaseChassis(plc.getLocalBaseGroup(), 1, 4));
        AdcCpuModule cpu = new AdcCpuModule("P2-550", List.of(), 0);
        cpu.setLocation(new ModuleLocation(0, 1, 0));
        cpu.setConfigVersion(new AdcVersionId("1.1.0.3"));
        plc.getPlcSystem().getModules().add(cpu);
        // Adding an SMTP service is what uses the mail feature.
        plc.getInternetServices().add(new InternetServiceSMTP());

        List<String> reports = new ArrayList<>();
        // The callback gets each reported feature with its CPU location, and the test records the
        // name, the location and the feature's text for this PLC.
        FirmwareFeatures.reportFeatures(project,
            (feature, location) -> reports.add(feature.name() + "@" + location + ": " + feature.describeFor(plc, location)));

        // mail accounts came with the internet-services revision, 1.1.0.5 on a P2-550
        assertEquals(List.of("MAIL@0.1.0: Mail accounts are only available on newer firmware.\n"
            + "Please upgrade the CPU firmware or remove the mail accounts."), reports);
        // Reporting also raises the CPU's configured version to the version the feature needs.
        assertEquals(new AdcVersionId(1, 1, 0, 5), cpu.getConfigVersion());
    }

    @Test
    void aTaskWithAPlsInstructionNeedsItsFeature() {
        AdcTask ladder = AdcProject.NewProject().getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        // The new project's own rungs are kept; since the result is exactly one feature, they need
        // none.
        ladder.getProgram().getRungs().add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_PLS())), false));

        assertEquals(List.of(FirmwareFeatures.FirmwareFeature.PLS_PST), FirmwareFeatures.featuresFor(ladder));
    }

    @Test
    void csvListsEachModelsVersionsUnderTheirRevisions() {
        // The test splits on System.lineSeparator, so the CSV must use it between rows for these
        // checks to pass.
        String[] rows = FirmwareFeatures.toCsv().split(System.lineSeparator());

        assertTrue(rows[0].startsWith("Module,Legacy,Base,Mobile/AIN Buffer,SCM/P3 Duplex/EIP,P2 Remote,DNS/Mail/SNTP,"), rows[0]);
        // Empty cells mark revisions a model lacks, and trailing empty cells are left off, so some
        // rows have only two cells.
        assertEquals("P3-550,1.0.8.16,1.1.0.1,1.1.0.1,1.1.0.2,,1.1.0.5,1.1.0.6", rows[1]);
        assertTrue(List.of(rows).contains("P3-550E,,1.1.0.2,,,,1.1.0.5,1.1.0.6"));
        assertTrue(List.of(rows).contains("P1-RX,,1.1.0.7"));
        // 25 rows: the header and 24 more.
        assertEquals(25, rows.length);
    }

    @Test
    void namedArgumentsBindToPositionsAndWrongTypesAreRefused() {
        // sum of selected inputs: input_1, select_1, input_2, select_2, ...
        Instruction sum = Instruction.getByCode(0x006d);
        // Names match case-insensitively and bind by position: input_1 to 0, SELECT_1 to 1,
        // input_3 to 4 and select_3 to 5. Positions 2 and 3 are left null, shown here as empty
        // strings.
        assertEquals(List.of("a", "b", "", "", "c", "d"),
            sum.bindArguments(List.of(Map.entry("input_1", "a"), Map.entry("SELECT_1", "b"),
                Map.entry("input_3", "c"), Map.entry("select_3", "d")))
                .stream().map(s -> s == null ? "" : s).toList());
        // A lone input_1 with no select_1 is refused, as is an unknown name next to a complete
        // pair.
        assertThrows(IllegalArgumentException.class, () -> sum.bindArguments(List.of(Map.entry("input_1", "a"))));
        assertThrows(IllegalArgumentException.class,
            () -> sum.bindArguments(List.of(Map.entry("input_1", "a"), Map.entry("select_1", "b"), Map.entry("bogus", "c"))));

        // degrees to radians takes one number
        Instruction radians = Instruction.getByCode(0x003e);
        // An integer is accepted for the single number parameter.
        radians.validateArguments(List.of(ExprType.PredefinedType.INTEGER));
        IllegalArgumentException wrongType = assertThrows(IllegalArgumentException.class,
            () -> radians.validateArguments(List.of(ExprType.PredefinedType.STRING)));
        assertTrue(wrongType.getMessage().startsWith("incompatible parameter degrees"), wrongType.getMessage());
        // Two arguments are refused even when both are numbers.
        assertThrows(IllegalArgumentException.class,
            () -> radians.validateArguments(List.of(ExprType.PredefinedType.NUMBER, ExprType.PredefinedType.NUMBER)));
    }
}
