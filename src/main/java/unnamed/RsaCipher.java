/*
 * Wraps one lazily created RsaEngine, reused across init calls; process chains encodeInput,
 * processBlock and decodeOutput and fails before any init.
 */
package unnamed;

public class RsaCipher implements AsymmetricCipher
{
	private RsaEngine engine;

	public void init(boolean encryptMode, CipherParam param)
	{
		if (this.engine == null)
		{
			this.engine = new RsaEngine();
		}

		this.engine.init(encryptMode, param);
	}

	public byte[] process(byte[] input, int offset, int length)
	{
		if (this.engine == null)
		{
			throw new IllegalStateException("RSA engine not initialised");
		} else
		{
			return this.engine.decodeOutput(this.engine.processBlock(this.engine.encodeInput(input, offset, length)));
		}
	}
}
