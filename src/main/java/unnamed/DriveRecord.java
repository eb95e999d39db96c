/*
 * The payload of a drive record in the module section file: the drive's node number, 1 when the
 * CPU checks the drive at start and 0 otherwise, then its drive type and model as big-endian
 * 16-bit values.
 */
package unnamed;

import java.nio.ByteBuffer;

public class DriveRecord {

	private final byte nodeNumber;
	private final byte scan;
	private final short driveType;
	private final short partNumber;

	public DriveRecord(byte nodeNumber, byte scan, short driveType, short partNumber) {
		this.nodeNumber = nodeNumber;
		this.scan = scan;
		this.driveType = driveType;
		this.partNumber = partNumber;
	}

	public byte[] toBytes() {
		return ByteBuffer.allocate(6).put(nodeNumber).put(scan).putShort(driveType).putShort(partNumber).array();
	}
}
