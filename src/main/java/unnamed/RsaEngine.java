package unnamed;

/**
 * Raw RSA on one block without padding. The key's first number is the modulus and its second the
 * exponent; a MenuItems key is processed with its CRT values.
 */
class RsaEngine {
	private MovePair key;
	private boolean forEncryption;

	public void init(boolean forEncryption, CipherParam param) {
		if (param instanceof Wrapper) {
			Wrapper key = (Wrapper) param;

			this.key = (MovePair) key.getWrapped();
		} else {
			this.key = (MovePair) param;
		}

		this.forEncryption = forEncryption;
	}

	public int getInputBlockSize() {
		int bitSize = key.getFirst().bitLength();

		if (forEncryption) {
			// Encryption input is one byte shorter than the modulus so it stays below it. A
			// 1024-bit modulus gives 127 input and 128 output bytes.
			return (bitSize + 7) / 8 - 1;
		}

		return (bitSize + 7) / 8;
	}

	public int getOutputBlockSize() {
		int bitSize = key.getFirst().bitLength();

		if (forEncryption) {
			return (bitSize + 7) / 8;
		}

		return (bitSize + 7) / 8 - 1;
	}

	public BigNumber encodeInput(byte[] raw, int offset, int length) {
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
		BigNumber input = new BigNumber(1, block);

		if (input.compareTo(key.getFirst()) >= 0) {
			throw new MessageException("input too large for RSA cipher.");
		}

		return input;
	}

	public byte[] decodeOutput(BigNumber bigInt) {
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

	public BigNumber processBlock(BigNumber input) {
		if (key instanceof MenuItems) {
			MenuItems k = (MenuItems) key;

			BigNumber p = k.getFirst2();
			BigNumber q = k.getSecond2();
			BigNumber dP = k.getThird();
			BigNumber dQ = k.getFourth();
			BigNumber qInv = k.getFifth();

			// m1 = c^dP mod p
			BigNumber inputModP = input.remainder(p);
			// CRT: two half-size exponentiations are combined below into the full result modulo
			// p*q.
			BigNumber m1 = inputModP.modPow(dP, p);
			// m2 = c^dQ mod q
			BigNumber inputModQ = input.remainder(q);
			BigNumber m2 = inputModQ.modPow(dQ, q);
			// h = qInv*(m1 - m2) mod p
			BigNumber h = m1.subtract(m2).multiply(qInv).mod(p);
			// m = m2 + q*h
			BigNumber res = h.multiply(q).add(m2);

			return res;
		} else {
			return input.modPow(key.getSecond(), key.getFirst());
		}
	}
}
