/*
 * One module's entry in a base's module table: its model id and part number, the kinds of its
 * input and output data, and the ranges of PLC memory its data takes, in the order discrete
 * inputs, discrete outputs, analog inputs, analog outputs, configuration area and status block.
 * Each range is an address and a length, with whether the CPU reaches it directly over the base
 * (local access) and over the remote link (remote access), and how the PLC handles it: bit 0 when
 * its scan updates the range, bit 1 when the range lies beyond a communication link, bit 2 when
 * the CPU checks at start that the module is in place. A range that is not set stays all zero.
 */
package com.renlalio.common.model.ftp;

import com.renlalio.common.model.plc.AdcModule;

public class ModuleEntry {

	private static final int DI = 0, DO = 1, AI = 2, AO = 3, CONFIG = 4, STATUS = 5, RANGES = 6;

	private final int moduleId;
	private String partNumber;
	private final int[][] ranges = new int[RANGES][];
	private boolean autoVerify;
	private boolean updatable;
	private boolean localAccess;
	private boolean remoteAccess;
	private boolean commLink;
	private AdcModule.IODataType inDataType;
	private AdcModule.IODataType outDataType;

	public ModuleEntry(int moduleId) {
		this.moduleId = moduleId;
	}

	public int getModuleId() {
		return moduleId;
	}

	/** The module's name in the table, its part number */
	public String getModuleName() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	/** range is the address and the length of the data */
	public void setDigitalInputs(int[] range) {
		ranges[DI] = range;
	}

	public void setDigitalOutputs(int[] range) {
		ranges[DO] = range;
	}

	public void setAnalogInputs(int[] range) {
		ranges[AI] = range;
	}

	public void setAnalogOutputs(int[] range) {
		ranges[AO] = range;
	}

	public void setAddressRange(long address, int size) {
		ranges[CONFIG] = new int[] { (int) address, size };
	}

	public void setDataBlockRange(long address, int size) {
		ranges[STATUS] = new int[] { (int) address, size };
	}

	public void setAutoVerify(boolean autoVerify) {
		this.autoVerify = autoVerify;
	}

	public void setUpdatable(boolean updatable) {
		this.updatable = updatable;
	}

	public void setLocalAccess(boolean localAccess) {
		this.localAccess = localAccess;
	}

	public void setRemoteAccess(boolean remoteAccess) {
		this.remoteAccess = remoteAccess;
	}

	public void setCommLink(boolean commLink) {
		this.commLink = commLink;
	}

	public AdcModule.IODataType getInDataType() {
		return inDataType;
	}

	public void setInDataType(AdcModule.IODataType inDataType) {
		this.inDataType = inDataType;
	}

	public AdcModule.IODataType getOutDataType() {
		return outDataType;
	}

	public void setOutDataType(AdcModule.IODataType outDataType) {
		this.outDataType = outDataType;
	}

	public boolean hasInputs() {
		return ranges[DI] != null || ranges[AI] != null;
	}

	public boolean hasOutputs() {
		return ranges[DO] != null || ranges[AO] != null;
	}

	/** Each range's address and length */
	public int[][] getRangeData() {
		int[][] data = new int[RANGES][];
		for (int i = 0; i < RANGES; i++) {
			data[i] = ranges[i] == null ? new int[2] : new int[] { ranges[i][0], ranges[i][1] };
		}
		return data;
	}

	/** Each range's local and remote access */
	public boolean[][] getRangeMapped() {
		boolean[][] mapped = new boolean[RANGES][];
		for (int i = 0; i < RANGES; i++) {
			mapped[i] = new boolean[] { ranges[i] != null && localAccess, ranges[i] != null && remoteAccess };
		}
		return mapped;
	}

	/** How the PLC handles each range */
	public int[] getRangePlc() {
		int[] plc = new int[RANGES];
		for (int i = 0; i < RANGES; i++) {
			plc[i] = ranges[i] == null ? 0 : (updatable ? 1 : 0) | (commLink ? 2 : 0) | (autoVerify ? 4 : 0);
		}
		return plc;
	}
}
