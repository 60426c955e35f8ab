package unnamed;

public class NetMessage {
	public int type;

	public int size;
	public byte[] payload;

	public NetMessage(int type, int size) {
		this.type = type;
		this.size = size;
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
