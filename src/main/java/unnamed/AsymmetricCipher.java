package unnamed;

public interface AsymmetricCipher {
	/**
	 * Processes length bytes of the buffer from offset on and returns the resulting bytes.
	 */
	public byte[] process(byte[] input, int offset, int length);
	public void init(boolean forEncryption, CipherParam param);
}
