/*
 * The payload of a base's module table record in the module section file, big-endian: the group,
 * base and slot count as bytes, a flags byte (bit 0 redundant, bit 1 the CPU updates the base's
 * I/O in its scan, bit 2 a remote base), the base options and the slots per base as 32-bit values;
 * then per slot its module id as a 32-bit value, a byte with bit 0 set when it has inputs and bit
 * 1 when it has outputs and, except in the legacy format, its input and output data kinds (a byte
 * each, 0 for none, else the kind's place plus 1) and its name as a 16-bit length and ASCII text.
 * Each slot ends with its number of ranges as a byte, 0 for an empty slot, and per range its
 * address and length as 32-bit values, a byte of access flags (bit 0 local, bit 1 remote) and a
 * byte of the PLC's handling.
 */
package unnamed;

import com.renlalio.common.model.plc.AdcModule;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class ModuleTableRecord {

	private final boolean legacyFormat;
	private final byte groupNumber;
	private final byte baseNumber;
	private final byte slotCount;
	private final boolean[] hasInputs;
	private final boolean[] hasOutputs;
	private final AdcModule.IODataType[] inputTypes;
	private final AdcModule.IODataType[] outputTypes;
	private final boolean redundant;
	private final boolean ioUpdate;
	private final boolean remote;
	private final int baseOptions;
	private final int slotPerBase;
	private final int[] ids;
	private final String[] names;
	private final int[][][] rangeData;
	private final boolean[][][] rangeMapped;
	private final int[][] rangePlc;

	public ModuleTableRecord(boolean legacyFormat, byte groupNumber, byte baseNumber, byte slotCount,
			boolean[] hasInputs, boolean[] hasOutputs, AdcModule.IODataType[] inputTypes,
			AdcModule.IODataType[] outputTypes, boolean redundant, boolean ioUpdate, boolean remote, int baseOptions,
			int slotPerBase, int[] ids, String[] names, int[][][] rangeData, boolean[][][] rangeMapped,
			int[][] rangePlc) {
		this.legacyFormat = legacyFormat;
		this.groupNumber = groupNumber;
		this.baseNumber = baseNumber;
		this.slotCount = slotCount;
		this.hasInputs = hasInputs;
		this.hasOutputs = hasOutputs;
		this.inputTypes = inputTypes;
		this.outputTypes = outputTypes;
		this.redundant = redundant;
		this.ioUpdate = ioUpdate;
		this.remote = remote;
		this.baseOptions = baseOptions;
		this.slotPerBase = slotPerBase;
		this.ids = ids;
		this.names = names;
		this.rangeData = rangeData;
		this.rangeMapped = rangeMapped;
		this.rangePlc = rangePlc;
	}

	private static int kind(AdcModule.IODataType type) {
		return type == null ? 0 : type.ordinal() + 1;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeByte(groupNumber);
			out.writeByte(baseNumber);
			out.writeByte(slotCount);
			out.writeByte((redundant ? 1 : 0) | (ioUpdate ? 2 : 0) | (remote ? 4 : 0));
			out.writeInt(baseOptions);
			out.writeInt(slotPerBase);
			for (int i = 0; i < ids.length; i++) {
				out.writeInt(ids[i]);
				out.writeByte((hasInputs[i] ? 1 : 0) | (hasOutputs[i] ? 2 : 0));
				if (!legacyFormat) {
					out.writeByte(kind(inputTypes[i]));
					out.writeByte(kind(outputTypes[i]));
					byte[] name = names[i] == null ? new byte[0] : names[i].getBytes(StandardCharsets.US_ASCII);
					out.writeShort(name.length);
					out.write(name);
				}
				int ranges = rangeData[i] == null ? 0 : rangeData[i].length;
				out.writeByte(ranges);
				for (int r = 0; r < ranges; r++) {
					out.writeInt(rangeData[i][r][0]);
					out.writeInt(rangeData[i][r][1]);
					out.writeByte((rangeMapped[i][r][0] ? 1 : 0) | (rangeMapped[i][r][1] ? 2 : 0));
					out.writeByte(rangePlc[i][r]);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
