/*
 * Checks the RSA cipher with a freshly made 1024-bit key pair. The public exponent seals a login,
 * the private exponent reads it back, equal inputs seal to equal bytes, and an oversized input is
 * refused.
 */
package unnamed;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class RsaTest {
	@Test
	public void theEncryptedLoginReadsBackWithTheMatchingKeyAndEqualInputsGiveEqualText() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		BigInteger modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
		RsaKey publicKey = new RsaKey(false, modulus, ((RSAPublicKey) pair.getPublic()).getPublicExponent());
		RsaKey privateKey = new RsaKey(false, modulus, ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent());

		byte[] login = "alice".getBytes();
		RsaCipher encrypt = new RsaCipher();
		encrypt.init(true, publicKey);
		byte[] sealed = encrypt.process(login, 0, login.length);
		// A 1024-bit modulus gives 1024 / 8 = 128 sealed bytes, even for the 5-byte login.
		assertEquals(128, sealed.length);
		assertArrayEquals(sealed, encrypt.process(login, 0, login.length));

		RsaCipher decrypt = new RsaCipher();
		decrypt.init(false, privateKey);
		assertArrayEquals(login, decrypt.process(sealed, 0, sealed.length));

		// 128 bytes of 0xff make 2^1024 - 1, which is larger than any 1024-bit modulus.
		byte[] tooLarge = new byte[128];
		java.util.Arrays.fill(tooLarge, (byte) 0xff);
		try {
			encrypt.process(tooLarge, 0, tooLarge.length);
			fail();
		} catch (MessageException e) {
			assertEquals("input too large for RSA cipher.", e.getMessage());
		}
	}
}
