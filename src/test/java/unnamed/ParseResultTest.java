/*
 * Compiles a new project's tasks through ParseResult.compileTasks and checks the CompileResult's
 * errors, status, int code and debug info. It also checks the nesting and recursion limits on
 * calls between UDI definitions. Setup installs a new project with a P1-540 CPU, empties the
 * shared UDI definition registry and picks the project's first ladder task and first text task.
 * Each test then replaces those tasks' content before compiling.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.system.transfer.TransferMode;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

/**
 * Needs the P1-540 CPU's memory configuration on the class path (core/conf/P1-540.properties with
 * SYS_MEM_START_ADDR), which AdcProject.getStartAddress reads.
 */
class ParseResultTest {

    private AdcProject project;
    private AdcTask ladderTask;
    private TextTask textTask;

    @BeforeEach
    void newProject() {
        project = AdcProject.NewProject();
        AdcSystem.setProject(project);
        // the CPU's memory configuration gives the address the program's data starts at
        project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
        // UDIDataManager is a singleton, so without clearing it definitions registered by an
        // earlier test would remain.
        UDIDataManager.getInstance().getUDIDefs().clear();
        ladderTask = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
        textTask = (TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
    }

    private static void setRung(List<AdcRllRung> rungs, AdcInstruction instruction) {
        // Clears first, so the program ends up with exactly one rung holding only this
        // instruction.
        rungs.clear();
        rungs.add(new AdcRllRung(List.of(new AdcRllElement(instruction)), false));
    }

    private CompileResult compile(ParseResult parseResult) {
        return parseResult.compileTasks(project.getTasks());
    }

    @Test
    void textAndLadderTasksCompileIntoByteCodeWithTheirTagsAddresses() {
        AdcTag counter = new AdcTag("Counter", 43);
        AdcTag valve = new AdcTag("Valve", 43);
        assertTrue(project.getTagnameDictionary().addTag(counter));
        assertTrue(project.getTagnameDictionary().addTag(valve));
        textTask.setContent("Counter := Counter + 1;", new TreeSet<>());
        setRung(ladderTask.getProgram().getRungs(), new AdcInst_DL(new AdcDataOperand(valve)));

        // DEBUG mode is used here, and the test below expects the result's debug info to be
        // non-empty.
        ParseResult parseResult = new ParseResult(project, TransferMode.DEBUG, null);
        CompileResult result = compile(parseResult);

        assertEquals(List.of(), result.getErrors());
        assertEquals(0, result.getStatus());
        List<Integer> code = result.getIntValues();
        // resolveAddress returns a long, and the compiled code is checked for its int value as an
        // operand.
        assertTrue(code.contains((int) parseResult.resolveAddress(counter)), "the text task writes Counter");
        assertTrue(code.contains((int) parseResult.resolveAddress(valve)), "the ladder rung reads Valve");
        assertFalse(result.getDebugInfo().isEmpty());
    }

    /** Each definition's program calls the next one; the last calls none */
    private UDIDefinition[] callChain(int length) {
        UDIDefinition[] defs = new UDIDefinition[length];
        for (int i = 0; i < length; ++i) {
            defs[i] = new UDIDefinition("U" + (i + 1), true);
            UDIDataManager.getInstance().getUDIDefs().add(defs[i]);
        }
        for (int i = 0; i + 1 < length; ++i) {
            setRung(defs[i].getProgram().getRungs(), call(defs[i + 1]));
        }
        // The main ladder task calls U1, so a chain of length n nests n calls deep.
        setRung(ladderTask.getProgram().getRungs(), call(defs[0]));
        return defs;
    }

    private static AdcInst_UDI call(UDIDefinition def) {
        AdcInst_UDI inst = new AdcInst_UDI("Call" + def.getName());
        inst.setUDIDefinition(def);
        return inst;
    }

    private List<Diagnostics.ErrorCode> errorCodes(CompileResult result) {
        // distinct keeps each error code once, so a limit reported at several places still
        // compares as a one-element list.
        return result.getErrors().stream().map(Diagnostics::getErrorCode).distinct().toList();
    }

    @Test
    void callsNestedFourDeepCompileButFiveDeepAreRefused() {
        callChain(4);
        assertEquals(List.of(), errorCodes(compile(new ParseResult(project, TransferMode.DEBUG, null))));

        // Calling newProject again resets the project and the registry before the five-deep chain
        // is built.
        newProject();
        callChain(5);
        assertEquals(List.of(Diagnostics.ErrorCode.MAX_CALL_DEPTH_EXCEEDED),
                errorCodes(compile(new ParseResult(project, TransferMode.DEBUG, null))));
    }

    @Test
    void aProgramThatCallsItselfIsRefused() {
        UDIDefinition[] defs = callChain(2);
        // U2 now calls U1 back, closing the cycle U1 → U2 → U1. Only RECURSIVE_CALL is reported
        // and no code is produced.
        setRung(defs[1].getProgram().getRungs(), call(defs[0]));

        CompileResult result = compile(new ParseResult(project, TransferMode.DEBUG, null));

        assertEquals(List.of(Diagnostics.ErrorCode.RECURSIVE_CALL), errorCodes(result));
        assertTrue(result.getIntValues().isEmpty());
    }
}
