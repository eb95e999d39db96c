/*
 * Checks how an IndexedJumpInstruction turns project operands into bound operand objects, with
 * every diagnostic landing in the error list of one shared ParseResult. Before each test a new
 * project holding a P1-540 CPU becomes the system project, and a JMPI instruction gated on the
 * program's TRUE flag is built against it. The tests cover which operand class each tag kind binds
 * to, how null operands are reported, and how array elements are reused and laid out. They also
 * cover how a copy table splits into nodes and how an unresolvable host is reported.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcString;
import com.renlalio.common.model.tag.AdcTag;

import unnamed.Diagnostics.ErrorCode;

class OperandBindingTest {

    private ParseResult program;
    private IndexedJumpInstruction jump;

    @BeforeEach
    void newInstruction() {
        AdcProject project = AdcProject.NewProject();
        // The new project is made the system project before the CPU and the ParseResult are
        // attached, so nothing carries over from an earlier test.
        AdcSystem.setProject(project);
        AdcModule_P1_540 cpu = new AdcModule_P1_540(List.of(), 0);
        cpu.setLocation(new ModuleLocation(0, 1, 0));
        project.getPlcConfig().getPlcSystem().getModules().add(cpu);
        program = new ParseResult(project);
        // The TRUE flag passed here ends up as the instruction's operand in slot 1, which the
        // first test checks by identity.
        jump = new IndexedJumpInstruction(program, "JMPI", null, program.getTrueFlag(), "JMPI");
    }

    private static AdcDataOperand op(AdcAbstractTag tag) {
        return new AdcDataOperand(tag);
    }

    @Test
    void tagsAreBoundByTheirKindAndAMissingTagReportsNullTagUnlessSilenced() {
        // A condition flag has no tag: it is the slot's operand itself, and nothing is reported
        assertSame(program.getTrueFlag(), jump.getOperand(1));
        assertTrue(program.getErrorList().isEmpty());

        // The same null operand gives two outcomes: with the last argument true it returns null
        // and reports nothing, while plain bindDataOperand reports exactly one NULL_TAG.
        assertNull(jump.bindDataOperandWith(null, 0, true));
        assertTrue(program.getErrorList().isEmpty());
        assertNull(jump.bindDataOperand(null, 0));
        assertEquals(1, program.getErrorList().size());
        assertEquals(ErrorCode.NULL_TAG, program.getErrorList().get(0).getErrorCode());

        AdcTag pump = new AdcTag("Pump", 43);
        // Type 43 is bound as a NonConstOperand for a data slot, but as a plain ValueOperand
        // through bindOperandChecked. Type 11, the kind the layout test gives discrete inputs,
        // binds as ReadOnlyOperand.
        assertEquals(NonConstOperand.class, jump.bindDataOperand(op(pump), 0).getClass());
        assertEquals(ValueOperand.class, jump.bindOperandChecked(op(pump), 0).getClass());
        assertEquals(ReadOnlyOperand.class, jump.bindDataOperand(op(new AdcTag("In1", 11)), 0).getClass());

        AdcConstTag five = new AdcConstTag(5);
        // A numeric constant binds as a ConstRefOperand in a slot and as a ConstOperand when raw.
        // A string constant binds as StringConstRefOperand in a slot and as a NamedVar when raw.
        assertEquals(ConstRefOperand.class, jump.bindDataOperand(op(five), 0).getClass());
        assertEquals(ConstOperand.class, jump.bindRawOperand(op(five)).getClass());
        AdcConstTag text = new AdcConstTag(113, new AdcString("abc"));
        assertEquals(StringConstRefOperand.class, jump.bindDataOperand(op(text), 0).getClass());
        assertEquals(NamedVar.class, jump.bindRawOperand(op(text)).getClass());
        // The count is still the single NULL_TAG from above, so none of the tag and constant
        // bindings reported anything.
        assertEquals(1, program.getErrorList().size());
    }

    @Test
    void aWrittenArrayElementIsComputedBeforeTheInstructionAndReusedByLaterOperands() {
        AdcTag levels = new AdcTag("Levels", 1043, null, 0, false, 0, 4);
        AdcArrayTag element = new AdcArrayTag(levels, new AdcTag("I", 43));

        // Binding the element for slot 1 gives an ArrayElementBinding. Binding it again for slot 0
        // returns that same object, while an element indexed by J gets a new binding.
        ValueOperand written = jump.bindDataOperand(op(element), 1);
        assertEquals(ArrayElementBinding.class, written.getClass());
        assertSame(written, jump.bindDataOperand(op(element), 0));
        assertNotSame(written, jump.bindDataOperand(op(new AdcArrayTag(levels, new AdcTag("J", 43))), 0));

        // Layout: the element's address computation, then the jump's two words, then the
        // reference after it
        IndexedJumpInstruction store = new IndexedJumpInstruction(program, "JMPI", null, program.getTrueFlag(), "JMPI");
        ValueOperand binding = store.bindDataOperand(op(element), 1);
        // Trace from offset 100 with a binding of size s: the address computation sits at 100, the
        // jump starts at 100 + s, and the instruction's size is s + 4.
        store.assignOffsets(100);
        assertEquals(100, binding.getOffset());
        assertEquals(100 + binding.getSize(), store.getOffset());
        assertEquals(binding.getSize() + 2 + 2, store.getSize());
    }

    @Test
    void aCopyTableIsBoundSixtyFourPairsANodeAndRowsThatDoNotPairUpAreReported() {
        AdcInst_CPY cpy = new AdcInst_CPY();
        // 150 pairs split into nodes of 64, 64 and 22, so the expected size is 2 * 133 + 49 = 315.
        for (int i = 0; i < 150; i++) {
            cpy.getSourceItems().add(op(new AdcTag("S" + i, 43)));
            cpy.getDestItems().add(op(new AdcTag("D" + i, 43)));
        }
        CopyInstructionBuilder copy = new CopyInstructionBuilder(program, cpy, program.getTrueFlag());
        // Nodes of 64, 64 and 22 pairs, each its code and four fixed slots, then two slots a pair
        assertEquals(2 * (5 + 2 * 64) + (5 + 2 * 22), copy.getSize());
        assertTrue(program.getErrorList().isEmpty());

        AdcInst_CPY unmatched = new AdcInst_CPY();
        // A null source row paired with a real destination is the first error in this test's list:
        // NULL_TAG.
        unmatched.getSourceItems().add(null);
        unmatched.getDestItems().add(op(new AdcTag("D", 43)));
        new CopyInstructionBuilder(program, unmatched, program.getTrueFlag());
        assertEquals(ErrorCode.NULL_TAG, program.getErrorList().get(0).getErrorCode());

        AdcInst_CPY mixed = new AdcInst_CPY();
        mixed.getSourceItems().add(op(new AdcTag("S", 43)));
        // A scalar source paired with an array destination adds a second error, INVAL_TAG_TYPE.
        mixed.getDestItems().add(op(new AdcTag("Levels", 1043, null, 0, false, 0, 4)));
        new CopyInstructionBuilder(program, mixed, program.getTrueFlag());
        assertEquals(ErrorCode.INVAL_TAG_TYPE, program.getErrorList().get(1).getErrorCode());
    }

    @Test
    void aHostThatCannotBeResolvedIsReportedInEitherMode() {
        // The .invalid top-level domain is reserved and never resolves. Slot 2 uses one mode flag
        // and slot 3 the other, and each adds its own INVAL_IP_ADDR.
        jump.bindIpAddress("plc-7.invalid", 2, false);
        jump.bindIpAddress("plc-7.invalid", 3, true);
        assertEquals(2, program.getErrorList().size());
        assertEquals(ErrorCode.INVAL_IP_ADDR, program.getErrorList().get(0).getErrorCode());
        assertEquals(ErrorCode.INVAL_IP_ADDR, program.getErrorList().get(1).getErrorCode());
    }
}
