package unnamed;

import java.math.BigInteger;

/**
 * Raw RSA on one block without padding; an RsaPrivateCrtKey is processed with its CRT values.
 */
class RsaEngine {
	private RsaKey key;
	private boolean forEncryption;

	public void init(boolean forEncryption, CipherParam param) {
		if (param instanceof Wrapper) {
			Wrapper key = (Wrapper) param;

			this.key = (RsaKey) key.getWrapped();
		} else {
			this.key = (RsaKey) param;
		}

		this.forEncryption = forEncryption;
	}

	public int getInputBlockSize() {
		int bitSize = key.getModulus().bitLength();

		if (forEncryption) {
			// Encryption input is one byte shorter than the modulus so it stays below it. A
			// 1024-bit modulus gives 127 input and 128 output bytes.
			return (bitSize + 7) / 8 - 1;
		}

		return (bitSize + 7) / 8;
	}

	public int getOutputBlockSize() {
		int bitSize = key.getModulus().bitLength();

		if (forEncryption) {
			return (bitSize + 7) / 8;
		}

		return (bitSize + 7) / 8 - 1;
	}

	public BigInteger encodeInput(byte[] raw, int offset, int length) {
		// Encryption accepts one extra byte; the comparison with the modulus below then rejects
		// values that are too large.
		if (length > getInputBlockSize() + 1) {
			throw new MessageException("input too large for RSA cipher.");
		} else if (length == getInputBlockSize() + 1 && !forEncryption) {
			throw new MessageException("input too large for RSA cipher.");
		}

		byte[] block;

		if (offset == 0 && length == raw.length) {
			block = raw;
		} else {
			block = new byte[length];

			System.arraycopy(raw, offset, block, 0, length);
		}

		// Sign 1 reads the bytes as unsigned, so a set top bit does not make the number negative.
		BigInteger input = new BigInteger(1, block);

		if (input.compareTo(key.getModulus()) >= 0) {
			throw new MessageException("input too large for RSA cipher.");
		}

		return input;
	}

	public byte[] decodeOutput(BigInteger bigInt) {
		byte[] bytes = bigInt.toByteArray();

		// Encryption output is trimmed or left-padded to exactly getOutputBlockSize() bytes.
		if (forEncryption) {
			if (bytes[0] == 0 && bytes.length > getOutputBlockSize()) // have ended up with an extra zero byte, copy down.
			{
				byte[] tmp = new byte[bytes.length - 1];

				System.arraycopy(bytes, 1, tmp, 0, tmp.length);

				return tmp;
			}

			if (bytes.length < getOutputBlockSize()) // have ended up with less bytes than normal, lengthen
			{
				byte[] tmp = new byte[getOutputBlockSize()];

				System.arraycopy(bytes, 0, tmp, tmp.length - bytes.length,
						bytes.length);

				return tmp;
			}
		} else {
			if (bytes[0] == 0) // have ended up with an extra zero byte, copy down.
			{
				byte[] tmp = new byte[bytes.length - 1];

				System.arraycopy(bytes, 1, tmp, 0, tmp.length);

				return tmp;
			}
		}

		return bytes;
	}

	public BigInteger processBlock(BigInteger input) {
		if (key instanceof RsaPrivateCrtKey) {
			RsaPrivateCrtKey k = (RsaPrivateCrtKey) key;

			BigInteger p = k.getP();
			BigInteger q = k.getQ();
			BigInteger dP = k.getDP();
			BigInteger dQ = k.getDQ();
			BigInteger qInv = k.getQInv();

			// m1 = c^dP mod p
			BigInteger inputModP = input.remainder(p);
			// CRT: two half-size exponentiations are combined below into the full result modulo
			// p*q.
			BigInteger m1 = inputModP.modPow(dP, p);
			// m2 = c^dQ mod q
			BigInteger inputModQ = input.remainder(q);
			BigInteger m2 = inputModQ.modPow(dQ, q);
			// h = qInv*(m1 - m2) mod p
			BigInteger h = m1.subtract(m2).multiply(qInv).mod(p);
			// m = m2 + q*h
			BigInteger res = h.multiply(q).add(m2);

			return res;
		} else {
			return input.modPow(key.getExponent(), key.getModulus());
		}
	}
}
