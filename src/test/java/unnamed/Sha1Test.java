/*
 * Checks Sha1 against the platform's SHA-1 MessageDigest for input fed in two pieces, and checks
 * updateString against the string's ISO-8859-1 bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;

public class Sha1Test {
	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes at two hex digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Input fed in pieces across block borders, padding into an extra block and the hex form. */
	@Test
	public void digestMatchesMessageDigestForPiecewiseInput() throws Exception {
		// 55 bytes plus padding and length fill one block exactly (55 + 1 + 8 = 64); 56 and 64
		// need an extra block; 119 repeats the 55 case in the second block.
		for (int length : new int[] {0, 55, 56, 64, 119, 1000}) {
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) (i * 31 + 7);
			}
			Sha1 sha = new Sha1();
			sha.reset();
			// For length 0 both updates are empty.
			int half = length / 3;
			sha.update(data, 0, half);
			sha.update(data, half, length - half);
			sha.finish();
			byte[] expected = MessageDigest.getInstance("SHA-1").digest(data);
			assertArrayEquals("length " + length, expected, sha.digest);
			assertEquals(hex(expected), sha.getHexDigest());
		}
	}

	@Test
	public void updateStringHashesLatinText() throws Exception {
		Sha1 sha = new Sha1();
		sha.reset();
		sha.updateString("The quick brown fox");
		sha.finish();
		byte[] expected = MessageDigest.getInstance("SHA-1").digest("The quick brown fox".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(hex(expected), sha.getHexDigest());
	}
}
