package unnamed;

/**
 * One record of the record store: its type (the first byte), its record id and the bytes after
 * the type.
 */
public class StoredRecord {
	public int type;

	public int recordId;
	public byte[] payload;

	public StoredRecord(int type, int recordId) {
		this.type = type;
		this.recordId = recordId;
	}

	// keeps everything after the first byte of the buffer
	public void setPayload(byte[] buf) {
		// Buffers of length 0 or 1 leave payload as it was.
		if (buf.length > 1) {
			payload = new byte[buf.length - 1];
			System.arraycopy(buf, 1, payload, 0, buf.length - 1);
		}
	}
}
