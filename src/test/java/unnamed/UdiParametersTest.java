/*
 * Checks two parts of UDI handling. First, a ParamTagDictionary turns an options list into a
 * parameter's scope, required and visible values, both at creation and through setOptions. Second,
 * a UDIGroup's updateUDIRefs points UDI call instructions that hold name-only definitions at the
 * group's loaded definitions. The call helper places each call as the first rung of a program,
 * either inside another UDI's program or inside the project's first non-text task.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.project.UDILibrary.UDIGroup;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.udi.ParamTagDictionary;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

/**
 * A UDI's parameters keep the options the tag editor gives them, and UDI calls read by name are
 * pointed at the definitions loaded with them.
 */
class UdiParametersTest {

    @Test
    void aParameterKeepsItsScopeRequiredAndVisibleValues() {
        AdcSystem.setProject(AdcProject.NewProject());
        ParamTagDictionary params = new ParamTagDictionary();
        // The options list is positional: index 1 is the scope, index 2 required and index 3
        // visible, so (false, OUTPUT, true, false) gives an output parameter that is required but
        // not visible.
        ParamTag speed = (ParamTag) params.createTag("Speed", AdcTagDefine.TagDataType.S32.getTypeNumber(), null, 0, Arrays.asList(false, ParamTag.Scope.OUTPUT, true, false), 1, 1);
        assertEquals(ParamTag.Scope.OUTPUT, speed.getScope());
        assertTrue(speed.isRequired());
        assertFalse(speed.isVisible());
        // setOptions takes the same positional list and replaces all three values.
        params.setOptions(speed, Arrays.asList(false, ParamTag.Scope.IN_OUT, false, true));
        assertEquals(ParamTag.Scope.IN_OUT, speed.getScope());
        assertFalse(speed.isRequired());
        assertTrue(speed.isVisible());
    }

    private static AdcInst_UDI call(UDIDefinition target, List<AdcRllRung> rungs) {
        AdcInst_UDI call = new AdcInst_UDI("Call");
        call.setUDIDefinition(target);
        // The call goes in as a new first rung holding one element built around the instruction.
        rungs.add(0, new AdcRllRung(List.of(new AdcRllElement(call)), false));
        return call;
    }

    @Test
    void callsReadByNameArePointedAtTheLoadedDefinitions() {
        AdcProject project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        UDIDataManager.getInstance().getUDIDefs().clear();
        UDIDefinition pump = new UDIDefinition("Pump", true);
        UDIDefinition valve = new UDIDefinition("Valve", true);
        // projectValve shares the name Valve with the loaded valve but is the one registered in
        // the UDI data manager.
        UDIDefinition projectValve = new UDIDefinition("Valve", true);
        UDIDataManager.getInstance().getUDIDefs().add(projectValve);
        // A definition made from a name alone is what this call holds before updateUDIRefs; here
        // Valve is called from inside the loaded Pump's own program.
        AdcInst_UDI inPump = call(new UDIDefinition("Valve"), pump.getProgram().getRungs());
        // Text tasks are skipped, so the calls land in the first task that has a rung program.
        AdcTask task = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        AdcInst_UDI inTask = call(new UDIDefinition("Pump"), task.getProgram().getRungs());
        AdcInst_UDI inTaskKept = call(projectValve, task.getProgram().getRungs());
        UDIGroup loaded = new UDIGroup();
        loaded.setUDIDefs(List.of(pump, valve));

        // Afterwards the name-only references must resolve to the loaded group's objects, which
        // assertSame checks by identity.
        loaded.updateUDIRefs(project);
        assertSame(valve, inPump.getUDIDefinition());
        assertSame(pump, inTask.getUDIDefinition());
        assertSame(projectValve, inTaskKept.getUDIDefinition(), "a call of the project's own definition stays");
    }
}
