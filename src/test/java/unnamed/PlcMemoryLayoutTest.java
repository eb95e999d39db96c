/*
 * Checks where a compile places data in PLC memory: the project's tags, the compiler's own data
 * entries in section A, and each I/O module's data area. It also tests the merging of duplicate
 * section entries and the module section file written from a compile result. Setup builds a new
 * project with a CPU and an 8-in/8-out module on base 1 and a tag for each of its 16 points. It
 * adds a text task that writes Counter and Levels[2] and a ladder rung that reads In3. The layout
 * is reached by casting ParseResult.getLayout to LayoutHolder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.CommData;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcIoModule;
import com.renlalio.common.model.plc.AdcModuleDefine;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.FunctionalModule.ModuleFunction;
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

/**
 * A project with the P1-540 CPU in slot 0 and an 8-input, 8-output discrete module in slot 1 of
 * base 1, its 16 I/O tags, and a counter, an array and a string. Needs the CPU's memory
 * configuration on the class path (core/conf/P1-540.properties), as ParseResultTest does.
 */
class PlcMemoryLayoutTest {

	private AdcProject project;
	private AdcIoModule io;
	private final List<AdcTag> inputs = new ArrayList<>();
	private final List<AdcTag> outputs = new ArrayList<>();
	private AdcTag counter, levels, name;

	@BeforeEach
	void newProject() {
		project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		// The UDI registry is a shared singleton, so it is emptied so that no definitions from
		// other tests are compiled.
		UDIDataManager.getInstance().getUDIDefs().clear();
		AdcPlc plc = project.getPlcConfig();
		AdcBaseGroup local = plc.getLocalBaseGroup();
		// Adds base 1 to the local group, where the CPU takes slot 0 and the I/O module slot 1.
		local.getChassis().add(new AdcBaseChassis(local, 1, 4));
		AdcModule_P1_540 cpu = new AdcModule_P1_540(List.of(), 0);
		cpu.setLocation(new ModuleLocation(0, 1, 0));
		io = new AdcIoModule("IO-8DI8DO", List.of());
		io.setLocation(new ModuleLocation(0, 1, 1));
		// the module's discrete I/O configuration takes 6 bytes, so 8 in the CPU's memory
		io.setConfigData(ModuleFunction.dio, new CommData(new byte[6]));
		plc.getPlcSystem().getModules().addAll(List.of(cpu, io));

		TagNameDictionary tags = project.getTagnameDictionary();
		for (int p = 1; p <= 8; p++) {
			// Each address names the module's location 0.1.1 and point p. Inputs use type 11 and
			// outputs type 12.
			inputs.add(ioTag("In" + p, 11, "DI-0.1.1." + p));
			outputs.add(ioTag("Out" + p, 12, "DO-0.1.1." + p));
		}
		counter = new AdcTag("Counter", 43);
		levels = new AdcTag("Levels", 1043, null, 0, false, 0, 5);
		name = new AdcTag("Name", 113, null, 10, false, 0);
		for (AdcTag tag : List.of(counter, levels, name)) {
			assertTrue(tags.addTag(tag));
		}
		TextTask text = (TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
		text.setContent("Counter := Counter + 1; Levels[2] := Counter * 3;", new TreeSet<>());
		AdcTask ladder = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
		ladder.getProgram().getRungs().clear();
		// The rung reads inputs.get(2), that is In3, at ioStart + 2 in the first test.
		ladder.getProgram().getRungs().add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(inputs.get(2))))), false));
	}

	private AdcTag ioTag(String tagName, int type, String ioAddress) {
		AdcTag tag = new AdcTag(tagName, type);
		tag.basicSetIOAddress(ioAddress);
		assertTrue(project.getTagnameDictionary().addTag(tag));
		return tag;
	}

	@Test
	void aCompilePlacesTagsDataEntriesAndModuleDataEachInItsSection() {
		ParseResult main = new ParseResult(project, TransferMode.DEBUG, null);
		CompileResult result = main.compileTasks(project.getTasks());
		assertEquals(List.of(), result.getErrors());

		LayoutHolder layout = (LayoutHolder) main.getLayout();
		LayoutHolder.Section tagSection = layout.getTagSection();
		// the project's own tags lie on 4-byte boundaries in the tag section, marked by their kind
		for (AdcTag tag : List.of(counter, levels, name)) {
			// The top four bits of a resolved address carry a kind marker, 0x7 for Counter and 0xa
			// for the string Name, so the mask leaves just the memory address.
			long addr = main.resolveAddress(tag) & 0x0fffffffL;
			assertEquals(0, addr % 4, tag.getTagName());
			assertTrue(addr >= tagSection.getStart() && addr < tagSection.getStart() + tagSection.getSize(), tag.getTagName());
		}
		assertEquals(0x70000000L, main.resolveAddress(counter) & 0xf0000000L);
		assertEquals(0xa0000000L, main.resolveAddress(name) & 0xf0000000L);

		// the compiler's data entries fill section A after the tags, each area starting aligned:
		// the string scan's records are arrays, the TRUE flag a byte that starts at 1
		var areas = main.getSectionA().getContentRanges();
		var arrays = areas.get(CompileContext.ContentType.ARRAY);
		var bytes = areas.get(CompileContext.ContentType.BYTE);
		// The DWORD area begins at or after the end of the tag section, and the ARRAY and BYTE
		// areas start on 4-byte boundaries.
		assertTrue(areas.get(CompileContext.ContentType.DWORD).getKey() >= tagSection.getStart() + tagSection.getSize());
		assertEquals(0, arrays.getKey() % 4);
		assertEquals(0, bytes.getKey() % 4);
		assertTrue(arrays.getValue() > 0);
		// The flag's byte offset inside the BYTE area is also its index into that area's packed
		// words.
		long flag = main.getTrueFlag().getAddress() - bytes.getKey();
		assertTrue(flag >= 0 && flag < bytes.getValue());
		// Contents are 32-bit words with the first byte in the top bits. Offset 5, for example, is
		// word 1 shifted right by 24 - 8 = 16 bits.
		int word = main.getSectionA().getContents().get(CompileContext.ContentType.BYTE).get((int) flag / 4);
		assertEquals(1, word >>> (24 - 8 * (flag % 4)) & 0xff);

		// the module's data follows on an aligned address: inputs a byte each, outputs after them,
		// then its configuration area
		PlcMemoryLayout map = layout.getMemoryMap();
		// The module area starts aligned, after the end of the BYTE area.
		long ioStart = map.getBaseAddress();
		assertEquals(0, ioStart % 4);
		assertTrue(ioStart >= bytes.getKey() + bytes.getValue());
		for (int p = 0; p < 8; p++) {
			// Inputs take ioStart to ioStart + 7 and outputs ioStart + 8 to ioStart + 15. The
			// configuration area follows at ioStart + 16.
			assertEquals(ioStart + p, main.resolveAddress(inputs.get(p)));
			assertEquals(ioStart + 8 + p, main.resolveAddress(outputs.get(p)));
		}
		assertEquals(ioStart + 16, result.getAddressRange(0, 1, 1).getAddress());
		// 24 = 8 input bytes + 8 output bytes + the 6-byte configuration rounded up to 8.
		assertEquals(24, map.getSize());
		assertTrue(result.getIntValues().contains((int) (ioStart + 2)), "the rung reads In3 at its address");
	}

	@Test
	void analogTagsTakeTheirPlaceOnce() {
		// A second module in slot 2 with four type-41 input tags.
		AdcIoModule analog = new AdcIoModule("IO-4AI", List.of());
		analog.setLocation(new ModuleLocation(0, 1, 2));
		project.getPlcConfig().getPlcSystem().getModules().add(analog);
		List<AdcTag> ai = new ArrayList<>();
		for (int p = 1; p <= 4; p++) {
			ai.add(ioTag("Ai" + p, 41, "AI-0.1.2." + p));
		}
		ParseResult main = new ParseResult(project, TransferMode.DEBUG, null);
		assertEquals(List.of(), main.compileTasks(project.getTasks()).getErrors());

		// the analog inputs take one place, 4 bytes each, after the 16 discrete points
		PlcMemoryLayout map = ((LayoutHolder) main.getLayout()).getMemoryMap();
		long ioStart = map.getBaseAddress();
		// The first analog input sits right after the 16 discrete bytes. The size 40 is 16
		// discrete bytes, 4 inputs of 4 bytes, and the discrete module's 8 configuration bytes.
		assertEquals(ioStart + 16, main.resolveAddress(ai.get(0)) & 0x0fffffffL);
		assertEquals(32 + 8, map.getSize());
	}

	@Test
	void aModuleWhosePointsLackTagsIsReported() {
		// Removing Out8 leaves the module with 15 point tags for 16 points, and WRONG_NUM_IO_TAGS
		// is the only code reported.
		project.getTagnameDictionary().removeTag(outputs.get(7));

		CompileResult result = new ParseResult(project, TransferMode.DEBUG, null).compileTasks(project.getTasks());

		assertEquals(List.of(Diagnostics.ErrorCode.WRONG_NUM_IO_TAGS),
				result.getErrors().stream().map(Diagnostics::getErrorCode).distinct().toList());
	}

	@Test
	void equalEnabledValuesMergeIntoOneEntry() {
		ParseResult main = new ParseResult(project, TransferMode.DEBUG, null);
		SectionLayout sections = new SectionLayout(main, "T", true);
		Ranged zero = sections.section(0);
		DataSpec[] specs = new DataSpec[4];
		BaseVariable[] entries = new BaseVariable[4];
		int[] values = { 5, 7, 5, 5 };
		for (int i = 0; i < 4; i++) {
			// Spec i is created together with entry i, and the test reads entry i's placed address
			// through spec i.
			specs[i] = new DataSpec(sections, 0);
			entries[i] = zero.entry(i);
			entries[i].setValue(values[i]);
		}
		// Entry 3 holds the same value as entries 0 and 2 but is disabled, so it is kept out of
		// the merge.
		entries[3].setEnabled(false);

		sections.mergeDuplicates();
		// Layout starts at 0x101, which is rounded up to 0x104. The shared 5 lands at 0x104, the 7
		// at 0x108 and the disabled 5 at 0x10c, so the end is 0x110. Addresses carry the 0x7
		// marker and the contents keep three words.
		long end = sections.layout(0x101);

		assertEquals(0x104 | 0x70000000L, specs[0].getAddress());
		assertEquals(specs[0].getAddress(), specs[2].getAddress(), "the second 5 is the first one's entry");
		assertEquals(0x108 | 0x70000000L, specs[1].getAddress());
		assertEquals(0x10c | 0x70000000L, specs[3].getAddress(), "a disabled entry keeps its own place");
		assertEquals(0x110, end);
		assertEquals(List.of(5, 7, 5), sections.getContents().get(CompileContext.ContentType.DWORD));
	}

	@Test
	void theModuleSectionFileReadsBackRecordByRecord(@TempDir Path dir) throws IOException {
		ParseResult main = new ParseResult(project, TransferMode.DEBUG, null);
		CompileResult result = main.compileTasks(project.getTasks());
		long ioStart = ((LayoutHolder) main.getLayout()).getMemoryMap().getBaseAddress();

		// generate returns the one file it wrote, named modules.bin, in the given directory.
		List<File> files = new SectionWriter("modules.bin", dir.toFile(), project, project.getPlcConfig(), result).generate();

		assertEquals(List.of(dir.resolve("modules.bin").toFile()), files);
		try (DataInputStream in = new DataInputStream(new FileInputStream(files.get(0)))) {
			assertEquals(0x47525000, in.readInt()); // "GRP\0": the local group's header
			assertEquals(4, in.readShort());
			assertEquals(0, in.readByte()); // group 0
			assertEquals(1, in.readByte()); // local
			assertEquals(0, in.readByte()); // scan message length
			assertEquals(0, in.readByte()); // no write status

			assertEquals(0x42415345, in.readInt()); // "BASE": base 1's module table
			assertEquals(0, in.readByte());
			assertEquals(1, in.readByte());
			assertEquals(3, in.readByte()); // slots 1 to 3
			assertEquals(2, in.readByte()); // the CPU updates the base's I/O
			assertEquals(0, in.readInt());
			assertEquals(AdcModuleDefine.P1ModelDef.P1_540.getId(), in.readInt()); // slots per base: the CPU's model id
			assertEquals(io.getModelDef().getId(), in.readInt());
			assertEquals(3, in.readByte()); // inputs and outputs
			assertEquals(1, in.readByte()); // discrete in
			assertEquals(1, in.readByte()); // discrete out
			assertEquals("IO-8DI8DO", new String(in.readNBytes(in.readShort())));
			assertEquals(6, in.readByte());
			// Six address and size pairs for the module: inputs 8 bytes at ioStart, outputs 8 at
			// ioStart + 8, an empty pair twice, configuration 8 at ioStart + 16, and a last empty
			// pair.
			int[][] expected = { { (int) ioStart, 8 }, { (int) ioStart + 8, 8 }, { 0, 0 }, { 0, 0 }, { (int) ioStart + 16, 8 }, { 0, 0 } };
			for (int[] range : expected) {
				assertEquals(range[0], in.readInt());
				assertEquals(range[1], in.readInt());
				assertEquals(0, in.readByte()); // reached through the scan, not mapped
				// scanned and checked at start
				assertEquals(range[1] == 0 ? 0 : 5, in.readByte());
			}
			// Slots 2 and 3 hold no module, and each is written as 10 zero bytes.
			for (int slot = 2; slot <= 3; slot++) {
				assertArrayEquals(new byte[10], in.readNBytes(10), "empty slot " + slot);
			}

			assertEquals(0x4d4e554d, in.readInt()); // "MNUM": the project's version
			assertEquals(project.getVersionIdIntValue(), in.readInt());
			assertEquals(0x454f4621, in.readInt()); // "EOF!"
			// After the EOF! marker the stream has no bytes left.
			assertEquals(-1, in.read());
		}
	}
}
