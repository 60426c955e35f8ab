package unnamed;

public interface ByteFilter {
	/**
	 * Processes a buffer for the given packet and message types and returns the resulting bytes.
	 */
	public byte[] process(byte[] buf, int packetType, int messageType);
	public void notifyStatus(boolean incoming, CipherParam sess);
}
