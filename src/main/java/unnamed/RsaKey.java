package unnamed;

import java.math.BigInteger;

/**
 * An RSA key: its modulus and exponent, with the private flag passed to AsymmetricKey.
 */
public class RsaKey extends AsymmetricKey {
	private BigInteger modulus;
	private BigInteger exponent;

	public RsaKey(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		super(isPrivate);

		this.modulus = modulus;
		this.exponent = exponent;
	}

	public BigInteger getModulus() {

		return modulus;

	}

	public BigInteger getExponent() {

		return exponent;
	}
}
