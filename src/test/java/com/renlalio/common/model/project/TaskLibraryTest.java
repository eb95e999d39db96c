/*
 * Saves TaskLibrary groups of ladder and text tasks to files, reads them back through CsvFormats,
 * and rebuilds tasks and a structured-text UDI from the LibraryTask objects. Each test starts from
 * a new system project whose first ladder task, renamed Pump, holds one rung on Valve and one on
 * M1.Speed. The two public helpers build that state, and defineMotor is also called from
 * AdcProjectTest. Message dialogs opened during verify are closed by answered, so only its boolean
 * result reaches the test.
 */
package com.renlalio.common.model.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_DL;
import com.renlalio.common.model.plc.p1.AdcModule_P1_540;
import com.renlalio.common.model.project.TaskLibrary.LibraryTask;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.structures.UDS;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.TextProgramSource;
import com.renlalio.common.model.udi.UDIDefinition;

import unnamed.CsvFormats;
import unnamed.DialogAnswers;
import unnamed.TagNameDictionary;

public class TaskLibraryTest {

	@TempDir
	Path dir;

	private AdcProject project;
	private AdcTask ladderTask;

	@BeforeEach
	void newProject() {
		project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		// AdcSystem is static, so each test sets its project and tag dictionary afresh.
		AdcSystem.setTagDictionary(null);
		ladderTask = ladderTaskWithValveAndMotor(project);
		// The rename gives the task the name Pump, which the library entries and paths are checked
		// against.
		ladderTask.setTaskName("Pump");
	}

	/** The dictionary's structures become one: Motor, of one member Speed of the given type. */
	public static UDS defineMotor(TagNameDictionary dictionary, int speedType) {
		UDSDefinitions structures = new UDSDefinitions();
		dictionary.setUDSDefinitions(structures);
		UDS motor = new UDS();
		motor.setName("Motor");
		UDS.Member speed = new UDS.Member();
		speed.setName("Speed");
		speed.setDataType(speedType);
		motor.addChildAt(speed, 0);
		structures.addDefinition(motor);
		return motor;
	}

	/**
	 * The project's first ladder task, with the P1-540 CPU, the tags Valve and M1 (of the structure
	 * Motor with the member Speed) and a rung of Valve and one of M1.Speed.
	 */
	public static AdcTask ladderTaskWithValveAndMotor(AdcProject project) {
		project.getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
		TagNameDictionary tags = project.getTagnameDictionary();
		defineMotor(tags, 63);
		AdcTag valve = new AdcTag("Valve", 43);
		AdcTag m1 = new AdcTag("M1", 300, "Motor", false);
		assertTrue(tags.addTag(valve));
		assertTrue(tags.addTag(m1));
		assertTrue(tags.addTags(m1.getStructureElements()));
		// Picks the first task that is not a TextTask; get throws NoSuchElementException if the
		// project has none.
		AdcTask ladder = project.getTasks().stream().filter(t -> !(t instanceof TextTask)).findFirst().get();
		List<AdcRllRung> rungs = ladder.getProgram().getRungs();
		// The default rungs are cleared, so the task holds exactly the two rungs added here, in
		// this order.
		rungs.clear();
		rungs.add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(valve)))), false));
		// M1.Speed is looked up after addTags has put the structure element in the dictionary.
		rungs.add(new AdcRllRung(List.of(new AdcRllElement(new AdcInst_DL(new AdcDataOperand(tags.getTag("M1.Speed"))))), false));
		return ladder;
	}

	/** Runs the check while closing every message dialog that it opens. */
	private static boolean answered(BooleanSupplier check) {
		try (DialogAnswers closer = new DialogAnswers(d -> {
			d.dispose();
			return true;
		})) {
			return check.getAsBoolean();
		}
	}

	@Test
	void groupIsSavedReadBackAndItsTaskCreatedInAProject() throws Exception {
		TaskGroup group = new TaskGroup();
		group.setName("Pumps");
		group.setStore(dir.resolve("Pumps.adtkl").toString());
		group.add(new LibraryTask(ladderTask));
		// saveGroup writes to the group's store path in the temporary directory.
		TaskLibrary.saveGroup(group);

		byte[] data = Files.readAllBytes(dir.resolve("Pumps.adtkl"));
		// The file must start with the library's magic bytes.
		assertArrayEquals(TaskLibrary.magicBytes, Arrays.copyOf(data, TaskLibrary.magicBytes.length));

		// Reading into a new project that has only the same CPU module shows that the group
		// carries its own tags and structures.
		AdcSystem.setProject(AdcProject.NewProject());
		AdcSystem.getProject().getPlcConfig().getPlcSystem().getModules().add(new AdcModule_P1_540(List.of(), 0));
		TaskGroup read = new CsvFormats().readTaskGroup(group.getStore());
		assertEquals("Pumps", read.getName());
		assertEquals(1, read.getLibraryTasks().size());
		LibraryTask libTask = read.getLibraryTasks().get(0);
		assertEquals("Pump", libTask.getTaskName());
		// The library task carries the three tags its rungs use, keyed in this order, with M1
		// still holding its element M1.Speed.
		assertEquals(List.of("M1", "M1.Speed", "Valve"), List.copyOf(libTask.getDictionary().keySet()));
		assertEquals(List.of("M1.Speed"), ((AdcTag) libTask.getDictionary().get("M1")).getStructureElements().stream()
				.map(AdcTag::getTagName).toList());
		assertEquals(List.of("Motor"), List.copyOf(libTask.getUDSDefinitions().getDefinitions().keySet()));
		// The path joins fixed parts with the group and task names, using ~ as the separator.
		assertEquals("~Project~Task Library~Pumps~Pump", read.getPathFromName("Pump").getPath());

		// verify passes in the new project, which has the P1-540 module.
		assertTrue(answered(libTask::verify));
		AdcTask created = libTask.toTask(true);
		assertTrue(AdcSystem.getProject().addTask(created));
		// Instruction operands follow rung order: Valve, then M1.Speed.
		assertEquals(List.of("Valve", "M1.Speed"), created.getInstructions().stream()
				.map(i -> i.getDataOperands().get(0).getTag().getTagName()).toList());
	}

	@Test
	void taskNeedingAnUnknownFeatureIsRefused() {
		LibraryTask libTask = new LibraryTask(ladderTask);
		assertTrue(answered(libTask::verify));
		// An unknown feature name makes verify return false.
		libTask.setFeatureStrs(List.of("NO_SUCH_FEATURE"));
		assertFalse(answered(libTask::verify));
	}

	@Test
	void textTaskIsSavedAndReadBack() {
		TextTask text = (TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
		AdcTag valve = (AdcTag) project.getTagnameDictionary().get("Valve");
		TreeSet<TextProgramSource.PlacedInstructionList> placed = new TreeSet<>();
		// One DL instruction on Valve is placed at offset 3 of the text.
		placed.add(new TextProgramSource.PlacedInstructionList(3, List.of(new AdcInst_DL(new AdcDataOperand(valve)))));
		text.setContent("Valve := 1;", placed);
		TaskGroup group = new TaskGroup();
		group.setName("Fill");
		group.setStore(dir.resolve("Fill.adtkl").toString());
		group.add(new LibraryTask(text));
		TaskLibrary.saveGroup(group);
		LibraryTask read = new CsvFormats().readTaskGroup(group.getStore()).getLibraryTasks().get(0);
		assertTrue(read.isTextBased());
		// toTask gives back a TextTask for a text-based entry.
		TextTask created = assertInstanceOf(TextTask.class, read.toTask(true));
		assertEquals("Valve := 1;", created.getContent());
		TextProgramSource.PlacedInstructionList list = created.getPlacedInstructionLists().first();
		// The placed list keeps its offset of 3 and its DL instruction through save and read.
		assertEquals(3, list.getOffset());
		assertInstanceOf(AdcInst_DL.class, list.getInstructions().get(0));
	}

	@Test
	void textTaskBecomesAStructuredTextUdi() {
		TextTask text = (TextTask) project.getTasks().stream().filter(t -> t instanceof TextTask).findFirst().get();
		text.setContent("Valve := 1;", new TreeSet<>());
		UDIDefinition udi = new LibraryTask(text).toUDI("Filler");
		assertEquals("Filler", udi.getName());
		StructuredTextUDI st = assertInstanceOf(StructuredTextUDI.class, udi);
		assertEquals("Valve := 1;", st.getContent());
		// Valve becomes the UDI's one tag block.
		assertEquals(List.of("Valve"), st.getTagBlocks().stream().map(b -> b.getName()).toList());
	}
}
