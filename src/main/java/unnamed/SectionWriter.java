/*
 * Writes a binary configuration file made of tagged records, each a big-endian int tag followed by
 * a payload. The file holds, per base group (the local group 0 first, then the remote groups), a
 * group header and then one module table per base. Next come one record per native drive and the
 * project version record, and finally a terminator when anything was counted. BaseTable builds a
 * ModuleEntry per slot from the module's model definition together with the IO tags, address
 * ranges and data block ranges held in the CompileResult. Counts bubble up from each writer and
 * decide whether the terminator is written.
 */
package unnamed;

import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcCommInterfaceModule;
import com.renlalio.common.model.plc.AdcConfigInterfaceModule;
import com.renlalio.common.model.plc.AdcGsDriveModule;
import com.renlalio.common.model.plc.AdcHsConfigInterfaceModule;
import com.renlalio.common.model.plc.AdcHubModule;
import com.renlalio.common.model.plc.AdcIoModule;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcModuleDefine;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.AdcRemoteSlaveModule;
import com.renlalio.common.model.plc.AdcSlot;
import com.renlalio.common.model.plc.FunctionalModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.ftp.ModuleEntry;
import com.renlalio.comm.data.ModuleLocation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SectionWriter extends ExportTask {
	
	/**
	 * Receives the entry and an {offset, length} pair taken from an IO tag.
	 */
	private interface Handler extends BiConsumer<ModuleEntry, int[]> {
		
	}
	
	/**
	 * Maps each IO kind to the ModuleEntry setter that records it. Kinds absent from this map are
	 * ignored by addModule.
	 */
	private static final Map<IoModel.Kind, Handler> handlers = Stream.of(
			new AbstractMap.SimpleEntry<IoModel.Kind, Handler>(IoModel.Kind.DI, (e, n) -> e.setDigitalInputs(n)),
			new AbstractMap.SimpleEntry<IoModel.Kind, Handler>(IoModel.Kind.DO, (e, n) -> e.setDigitalOutputs(n)),
			new AbstractMap.SimpleEntry<IoModel.Kind, Handler>(IoModel.Kind.AI, (e, n) -> e.setAnalogInputs(n)),
			new AbstractMap.SimpleEntry<IoModel.Kind, Handler>(IoModel.Kind.AO, (e, n) -> e.setAnalogOutputs(n))
			).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

	private AdcPlc plc = null;
	private AdcProject project = null;
	private CompileResult dataMap = null;
	/**
	 * Computed once per writer and passed to every ModuleTableRecord.
	 */
	private boolean legacyFormat = VersionInfo.getVersion().compareTo(VersionInfo.EXTENDED_FORMAT) < 0;

	public SectionWriter(String fileType, File selectedDir, AdcProject project, AdcPlc plc, CompileResult dataMap) {
		super(fileType, selectedDir);
		this.plc = plc;
		this.project = project;
		this.dataMap = dataMap;
	}
	
	@Override
	public Vector<File> generate() {
		if (plc == null) {
			return new Vector<File>();
		}
		File outputFile;
		File importFolder = getSaveDirectory();
		if (importFolder == null) {
			outputFile = new File(getDefaultDirectory(), getFileName());
		} else {
			outputFile = new File(importFolder, getFileName());
		}
		int count = 0;
		try (DataOutputStream out = openStream(outputFile)) {
			count += writeGroups(out);
			count += writeDrives(out);
			count += writeProject(out);
			if (count > 0) {
				// write section terminator record
				writeEnd(out);
			}
			addOutputFile(outputFile);
			return getOutputFiles();
		} catch (Exception e) {
			ErrorLogger.log(e);
			return null;
		}
	}
	
	private int writeGroups(DataOutputStream out) throws IOException {
		int count = 0;
		count += writeLocalGroup(out);
		count += writeRemoteGroups(out);
		return count;
	}
	
	/**
	 * The local group is always written as group number 0.
	 */
	private int writeLocalGroup(DataOutputStream out) throws IOException {
		int count = 0;
		final int groupNumber = 0;
		final AdcBaseGroup baseGroup = plc.getLocalBaseGroup();
		if (baseGroup != null) {
			count += writeGroup(out, groupNumber, baseGroup);
		}
		return count;
	}
	
	private int writeRemoteGroups(DataOutputStream out) throws IOException {
		int count = 0;
		final Vector<AdcBaseGroup> baseGroups = plc.getRemoteBaseGroups();
		AdcBaseGroup baseGroup;
		if (baseGroups != null) {
			for (int i = 0; i < baseGroups.size(); i++) {
				baseGroup = baseGroups.get(i);
				int groupNumber = baseGroup.getGroupNumber();
				count += writeGroup(out, groupNumber, baseGroup);
			}
		}
		return count;
	}
	
	/**
	 * includeWriteStatus is 1 only when the hub is a remote slave whose auto-verify option is 0.
	 * The cast below requires the admin module at (1, 0) to be an AdcHubModule. When the group has
	 * no chassis, nothing is written and 0 is returned.
	 */
	private int writeGroup(DataOutputStream out, int groupNumber, AdcBaseGroup baseGroup) throws IOException {
		int count = 0;
		AdcModule hubModule = baseGroup.getAdminModule(1, 0);
		int includeWriteStatus = 0;
		if (hubModule instanceof AdcRemoteSlaveModule) {
			int scanPeriod = hubModule.getAutoVerifyOption();
			includeWriteStatus = scanPeriod == 0 ? 1 : 0;
		}
		int msgLengthEnumIndex = ((AdcHubModule)hubModule).getScanMessageType();
		boolean forceSizeField = VersionInfo.getVersion().compareTo(VersionInfo.EXTENDED_FORMAT) >= 0;
		byte[] payload = new HeaderRecord(forceSizeField, (byte)groupNumber, 
				groupNumber == 0, false, msgLengthEnumIndex, (byte)includeWriteStatus).toBytes();
		final Vector<AdcBaseChassis> baseChassis = baseGroup.getChassis();
		if (baseChassis == null || baseChassis.size() <= 0) {
			return count;
		}
		// The header tag goes first, followed by the header payload.
		out.writeInt(1196576768);
		out.write(payload, 0, payload.length);

		// The first chassis's head slot is processed under base 0 when it holds an IO or
		// configuration interface module. Its table is created on demand in writeSlots.
		AdcBaseChassis chassis = baseChassis.get(0);
		AdcSlot head = chassis.getSlots().get(0);
		AdcModule headModule = head.getAdminModule();
		TreeMap<Integer, BaseTable> tables = new TreeMap<>();
		if (headModule instanceof AdcIoModule || headModule instanceof AdcConfigInterfaceModule) {
			count += writeSlots(out, groupNumber, 0, List.of(head), baseGroup, chassis, tables);
		}
		// Tables are keyed by base number in a TreeMap, so they are later written in ascending
		// base order.
		for (AdcBaseChassis chassis2 : baseChassis) {
			int baseNumber = chassis2.getBaseNumber();
			if (!tables.containsKey(baseNumber)) {
				tables.put(baseNumber, new BaseTable(baseGroup, baseNumber, chassis2));
			}
			count += writeSlots(out, groupNumber, baseNumber, chassis2.getSlots(), baseGroup,  chassis2, tables);
		}
		// Tables are written only after all slots are processed, because a module's function
		// locations may fall on another base's table.
		for (BaseTable table : tables.values()) {
			table.writeTable(out);
		}
		return count;
	}
	
	/**
	 * Writes nothing itself; it only fills tables. On nonzero bases, slots numbered 0 or less and
	 * empty slots are skipped. Each function location with a positive slot adds one entry and
	 * counts once. A missing table for a location's base is created with the chassis passed in.
	 */
	private int writeSlots(DataOutputStream out, int groupNumber, int baseNumber, List<AdcSlot> slots, AdcBaseGroup baseGroup, AdcBaseChassis chassis, SortedMap<Integer, BaseTable> tables) {
		int count = 0;
		for (AdcSlot slot : slots) {
			if (baseNumber != 0 && (slot.getSlotNumber() <= 0 || !slot.containsModule())) {
				continue;
			}
			AdcModule module = slot.getAdminModule();
			Map<FunctionalModule.ModuleFunction,ModuleLocation> locations 
				= module.getFunctionLocations(new ModuleLocation(groupNumber, baseNumber, slot.getPosition()));
			for (FunctionalModule.ModuleFunction function : locations.keySet()) {
				ModuleLocation loc = locations.get(function);
				int slotNumber = loc.getSlot();
				if (slotNumber <= 0) {
					continue;
				}
				int base = loc.getBase();
				BaseTable table = tables.get(base);
				if (table == null) {
					tables.put(base, table = new BaseTable(baseGroup, base, chassis));
				}
				table.addModule(slotNumber, module, function);
				count++;
			}
		}
		return count;
	}

	/**
	 * Drives are written only when a CPU module exists. scan is 1 when the drive's auto-verify
	 * option is 0.
	 */
	private int writeDrives(DataOutputStream out) throws IOException {
		int count = 0;
		AdcGsDriveModule drive;
		byte scan;
		Vector<AdcGsDriveModule> drives = plc.getEdrives();
		if (plc.getCpuModule() != null && drives != null) {
			for (int i = 0; i < drives.size(); i++) {
				drive = drives.get(i);
				if (drive.isNative()) {
					scan = drive.getAutoVerifyOption() == 0 ? (byte)1 : (byte)0;
					writeDrive(out, drive.getNodeNumber(), scan, drive.getDriveType(), drive.getModelType());
					++count;
				}
			}
		}
		return count;
	}

	private void writeDrive(DataOutputStream out, int nodeNumber, byte scan, int driveType, int partNumber) throws IOException {
		// Narrowing casts keep only the low byte of the node number and the low 16 bits of each
		// type.
		byte[] payload = new DriveRecord((byte)nodeNumber, scan, (short)driveType, (short)partNumber).toBytes();
		out.writeInt(1162105430);
		out.write(payload, 0, payload.length);
	}
	
	/**
	 * Writes the tag followed by the project's version id. It counts one record, or zero when
	 * there is no project.
	 */
	private int writeProject(DataOutputStream out) throws IOException {
		int count = 0;
		if (project != null) {
			out.writeInt(1296979277);
			out.writeInt(project.getVersionIdIntValue());
			++count;
		}
		return count;
	}

	private void writeEnd(DataOutputStream out) throws IOException {
		out.writeInt(1162823201);
	}

	/**
	 * Collects the ModuleEntry for each slot of one base in one group and emits them as a single
	 * module table record.
	 */
	private class BaseTable {
		
		private AdcBaseGroup group;
		private AdcBaseChassis chassis;
		private int baseNumber;
		/**
		 * In group 0, remote stays false and ioUpdate stays true. In remote groups, ioUpdate is
		 * true only when the head module is a remote slave whose IO update option is 1.
		 */
		private boolean ioUpdate = true;
		private boolean remote;
		/**
		 * Sorted by slot number, so lastKey is the highest occupied slot.
		 */
		private TreeMap<Integer, ModuleEntry> modules = new TreeMap<>();

		private BaseTable(AdcBaseGroup group, int baseNumber, AdcBaseChassis chassis) {
			this.group = group;
			this.chassis = chassis;
			this.baseNumber = baseNumber;
			if (group.getGroupNumber() > 0) {
				remote = true;
				ioUpdate = false;
				if (group.getHeadModule() instanceof AdcRemoteSlaveModule head && head.getIOUpdateOption() == 1) {
					ioUpdate = true;
				}
			}
		}

		/**
		 * A second module added for the same slot replaces the first. IO ranges come from the tags
		 * the CompileResult holds for this group, base and slot.
		 */
		private void addModule(int slotNumber, AdcModule module, FunctionalModule.ModuleFunction function) {
			int groupNumber = group.getGroupNumber();
			AdcModuleDefine.ModelDef modelDef = module.getModelDef(function);
			ModuleEntry entry = new ModuleEntry(modelDef.getId());
			modules.put(slotNumber, entry);
			for (IoTag tag : dataMap.getIoTags(groupNumber, baseNumber, slotNumber)) {
				Handler handler = handlers.get(tag.getKind());
				if (handler != null) {
					handler.accept(entry, new int[] { tag.getOffset(), tag.getLength() });
				}
			}
			entry.setPartNumber(modelDef.getPartNumber());
			entry.setAutoVerify(module.getAutoVerifyOption() == 0);
			entry.setUpdatable(function.isUpdatable());
			entry.setInDataType(module.getInDataTypeOption(function));
			entry.setOutDataType(module.getOutDataTypeOption(function));
			AddressRange amap = dataMap.getAddressRange(groupNumber, baseNumber, slotNumber);
			if (amap != null) {
				entry.setAddressRange(amap.getAddress(), amap.getSize());
			}
			DataBlockRange dmap = dataMap.getDataBlockRange(groupNumber, baseNumber, slotNumber);
			if (dmap != null) {
				entry.setDataBlockRange(dmap.getAddress(), dmap.getSize());
			}
			// HS configuration interface modules get both access flags unless they are also IO
			// modules. In that case the flags are set only for the hsi, hso and amc functions.
			if (module instanceof AdcHsConfigInterfaceModule) {
				if (!AdcIoModule.class.isInstance(module) || 
						List.of(FunctionalModule.ModuleFunction.hsi, FunctionalModule.ModuleFunction.hso,
								FunctionalModule.ModuleFunction.amc).contains(function)) {
					entry.setLocalAccess(true);
					entry.setRemoteAccess(true);
				}
			} 
			// Communication interfaces get local access in group 0. Elsewhere they get remote
			// access and the comm-link flag.
			if (module instanceof AdcCommInterfaceModule) {				
				if (groupNumber == 0) {
					entry.setLocalAccess(true);
				} else {
					entry.setRemoteAccess(true);
					entry.setCommLink(true);
				}
			}
			modules.put(slotNumber, entry);
		}
		
		/**
		 * Base 0 uses the highest occupied slot as its slot count. Other bases use the larger of
		 * that and the chassis's last slot number. For example, modules in slots 1 and 3 on a base
		 * whose last slot is 8 give 8 slots. Arrays are indexed by slot minus 1, and empty slots
		 * keep zero, null or false.
		 */
		private void writeTable(DataOutputStream out) throws IOException {
			int groupNumber = group.getGroupNumber();
			int slotPerBase = chassis.getAdminModule(0).getEffectiveModuleId();
			int maxSlot = modules.isEmpty() ? 0 : modules.lastKey();
			int slotCount = baseNumber == 0 ? maxSlot : Math.max(maxSlot, chassis.getLastSlotNumber());
			
			int[] ids = new int[slotCount];
			String[] names = new String[slotCount];
			int[][][] rangeData = new int[slotCount][][];
			boolean[][][] rangeMapped = new boolean[slotCount][][];
			int[][] rangePlc = new int[slotCount][];
			boolean[] hasInputs = new boolean[slotCount];
			boolean[] hasOutputs = new boolean[slotCount];
			AdcModule.IODataType[] inputTypes = new AdcModule.IODataType[slotCount];
			AdcModule.IODataType[] outputTypes = new AdcModule.IODataType[slotCount];
			int i;
			ModuleEntry module;
			for (int slot = 1; slot <= slotCount; slot++) {
				module = modules.get(slot);
				if (module != null) {
					i = slot - 1;
					ids[i] = module.getModuleId();
					names[i] = module.getModuleName();
					rangeData[i] = module.getRangeData();
					rangeMapped[i] = module.getRangeMapped();
					rangePlc[i] = module.getRangePlc();
					hasInputs[i] = module.hasInputs();
					hasOutputs[i] = module.hasOutputs();
					inputTypes[i] = module.getInDataType();
					outputTypes[i] = module.getOutDataType();
				}
			}
			
			// The slot count is narrowed to a byte in the record.
			byte[] payload = new ModuleTableRecord(legacyFormat, 
					(byte)groupNumber, (byte)baseNumber, (byte) slotCount,
					hasInputs, hasOutputs, inputTypes, outputTypes, 
					false, ioUpdate, remote, 0, 
					slotPerBase, ids, names, rangeData, rangeMapped, rangePlc).toBytes();
			out.writeInt(1111577413);
			out.write(payload, 0, payload.length);
		}
	}
}
