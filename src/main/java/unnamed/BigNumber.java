package unnamed;

import java.math.BigInteger;

/**
 * Arbitrary-precision integer for the RSA code, handing on to java.math.BigInteger.
 */
public class BigNumber {
	private final BigInteger value;

	private BigNumber(BigInteger value) {
		this.value = value;
	}

	public BigNumber(byte[] twosComplement) {
		this(new BigInteger(twosComplement));
	}

	public BigNumber(int signum, byte[] magnitude) {
		this(new BigInteger(signum, magnitude));
	}

	public int bitLength() {
		return value.bitLength();
	}

	public int compareTo(BigNumber other) {
		return value.compareTo(other.value);
	}

	public byte[] toByteArray() {
		return value.toByteArray();
	}

	public BigNumber remainder(BigNumber m) {
		return new BigNumber(value.remainder(m.value));
	}

	public BigNumber mod(BigNumber m) {
		return new BigNumber(value.mod(m.value));
	}

	public BigNumber modPow(BigNumber exponent, BigNumber m) {
		return new BigNumber(value.modPow(exponent.value, m.value));
	}

	public BigNumber add(BigNumber other) {
		return new BigNumber(value.add(other.value));
	}

	public BigNumber subtract(BigNumber other) {
		return new BigNumber(value.subtract(other.value));
	}

	public BigNumber multiply(BigNumber other) {
		return new BigNumber(value.multiply(other.value));
	}
}
