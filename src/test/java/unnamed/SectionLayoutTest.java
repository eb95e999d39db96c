/*
 * Compiles a project whose single ladder rung calls a UDI with three parameters and a serial port,
 * then checks where its data was placed. The main ParseResult compiles all tasks, its first
 * subtask leads to the callee's ParseResult, and the test reads addresses from the callee and the
 * data size from the main one. The UDI definitions live in the UDIDataManager singleton, so the
 * test empties them and registers only its own.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.system.transfer.TransferMode;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.udi.SerialPort;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

/**
 * Needs the P1-540 CPU's memory configuration on the class path (core/conf/P1-540.properties with
 * SYS_MEM_START_ADDR), which AdcProject.getStartAddress reads.
 */
class SectionLayoutTest {

    /**
     * Creates a parameter tag of the given type and scope in the definition's active dictionary;
     * the assertion fails if the name is already there.
     */
    private static ParamTag param(UDIDefinition def, String name, int dataType, ParamTag.Scope scope) {
        ParamTag tag = new ParamTag();
        tag.setTagName(name);
        tag.setDataType(dataType);
        tag.setScope(scope);
        assertTrue(def.getActiveTagDictionary().addTag(tag));
        return tag;
    }

    @Test
    void aCalledUdiGetsItsParametersAndDeviceDataPlacedOnAlignedAddresses() {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        // The definition list is shared through the singleton, so it is emptied before Filter is
        // added.
        UDIDataManager.getInstance().getUDIDefs().clear();
        UDIDefinition filter = new UDIDefinition("Filter", true);
        UDIDataManager.getInstance().getUDIDefs().add(filter);
        // local parameters come first; the one-byte flag ends the table unaligned
        ParamTag done = param(filter, "Done", 14, ParamTag.Scope.INPUT);
        ParamTag gain = param(filter, "Gain", 63, ParamTag.Scope.LOCAL);
        // Count, added after Gain, still gets offset 0 and Gain offset 4, as the assertions below
        // expect.
        ParamTag count = param(filter, "Count", 43, ParamTag.Scope.LOCAL);
        SerialPort port = new SerialPort("Port");
        filter.addPeripheral(port, 0);
        AdcInst_UDI call = new AdcInst_UDI("CallFilter");
        call.setUDIDefinition(filter);
        AdcTask ladder = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        ladder.getProgram().getRungs().clear();
        // The rung holds nothing but the call, so the first subtask found after compiling comes
        // from this one element.
        ladder.getProgram().getRungs().add(new AdcRllRung(List.of(new AdcRllElement(call)), false));

        ParseResult main = new ParseResult(project, TransferMode.DEBUG, null);
        CompileResult result = main.compileTasks(project.getTasks());

        assertEquals(List.of(), result.getErrors());
        // The callee of the first subtask is the parse result of Filter, holding its own layout
        // and addresses.
        ParseResult udi = main.streamSubtasks().findFirst().get().getCallee();
        long start = filter.getStartAddress();
        assertEquals(0, start % 4);
        assertTrue(start >= main.getLayout().getParamTableAddress(), "the UDI's data follows the main program's");
        // 4-byte offsets in the parameter table, each address marked by the kind of value held
        assertEquals((start + 0) | 0x70000000L, udi.resolveAddress(count));
        assertEquals((start + 4) | 0x80000000L, udi.resolveAddress(gain));
        // Done, the input, sits at offset 8 with no marker bits, unlike the two local parameters.
        assertEquals(start + 8, udi.resolveAddress(done));
        // the device's number is an integer entry of the data region, whose area starts aligned
        // after the 9 bytes of parameters
        List<? extends OperandHolder> items = udi.getLayout().getPeripheralItems(port);
        assertEquals(1, items.size());
        // Parameters fill start through start+8, 9 bytes, so the data region starts at the next
        // multiple of 4, start+12.
        assertEquals((start + 12) | 0x70000000L, items.get(0).getAddress());
        // The device entry ends at start+16; the data size counts from the project's start
        // address, so it must reach that far.
        assertTrue(main.getDataSize() >= start + 16 - project.getStartAddress(), "the data size covers the UDI's data");
    }
}
