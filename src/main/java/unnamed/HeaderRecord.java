/*
 * The payload of a base group's header record in the module section file: with the size field, a
 * big-endian 16-bit count of the bytes that follow it; then the group number, a flags byte (bit 0
 * for the local group, bit 1 for a redundant group), the index of the scan message length and 1
 * when the hub reports its write status.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class HeaderRecord {

	private final boolean sizeField;
	private final byte groupNumber;
	private final boolean local;
	private final boolean redundant;
	private final int msgLengthIndex;
	private final byte includeWriteStatus;

	public HeaderRecord(boolean sizeField, byte groupNumber, boolean local, boolean redundant, int msgLengthIndex,
			byte includeWriteStatus) {
		this.sizeField = sizeField;
		this.groupNumber = groupNumber;
		this.local = local;
		this.redundant = redundant;
		this.msgLengthIndex = msgLengthIndex;
		this.includeWriteStatus = includeWriteStatus;
	}

	public byte[] toBytes() {
		byte[] fields = { groupNumber, (byte) ((local ? 1 : 0) | (redundant ? 2 : 0)), (byte) msgLengthIndex, includeWriteStatus };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (sizeField) {
			out.write(fields.length >> 8);
			out.write(fields.length);
		}
		out.writeBytes(fields);
		return out.toByteArray();
	}
}
