package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 Performs Base64 encoding and decoding
 * 
 */
public class Base64 {
	private static final StreamCodec codec = new Base64Codec();

	/**
	 * Encodes the binary data into Base64 format
	 * 
	 * @param bytes
	 *            the binary data to encode
	 * @return the Base64 encoded data
	 */
	public static byte[] encode(byte[] bytes) {
		// Every 3 input bytes become 4 output bytes, rounded up, so 10 bytes give 16.
		final int expectedSize = (bytes.length + 2) / 3 * 4;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(expectedSize);
		try {
			codec.encode(bytes, 0, bytes.length, buffer);
		}
		catch (IOException e) {
			// The codec's IOException is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException("exception encoding base64 string: " + e);
		}
		return buffer.toByteArray();
	}

	/**
	 * Decodes the Base64 encoded data
	 * 
	 * @param s
	 *            the Base64 encoded String data
	 * @return the decoded binary data
	 */
	public static byte[] decode(final String s) {
		// Only the starting capacity, for example 6 bytes for 8 characters; the buffer grows if
		// the guess is short.
		final int expectedSize = s.length() / 4 * 3;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(expectedSize);
		try {
			codec.decode(s, buffer);
		}
		catch (IOException e) {
			throw new RuntimeException("exception decoding base64 string: " + e);
		}
		return buffer.toByteArray();
	}
}
