/*
 * Checks two helpers against fixed expectations: CLevel.hmacSha1 against a javax.crypto HMAC-SHA1
 * of the same key and message, and a JsonArray read through a JsonTokener against its size, one
 * element and its written form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.ValvaLia.CrimeFiles3.CLevel;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HmacJsonTest {
	@Test
	public void hmacSha1MatchesJavaxCrypto() throws Exception {
		String key = "secret key";
		String message = "game=5&score=1200";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
			// The mask turns the signed byte into 0..255, so each byte gives exactly two lowercase
			// hex digits, the form hmacSha1 must return.
			hex.append(String.format("%02x", b & 0xff));
		}
		assertEquals(hex.toString(), CLevel.hmacSha1(key, message));
	}

	/** Values, nesting, an empty slot, a trailing comma and escapes survive a parse and write. */
	@Test
	public void jsonArrayParsesAndWritesBack() throws Exception {
		JsonArray array = new JsonArray(new JsonTokener(" [1, \"a\\\"b\\n\" , [true,null], 2.5,,-7 ,]"));
		// The empty slot between commas counts as an element, and the comma just before the
		// closing bracket adds none.
		assertEquals(6, array.size());
		assertEquals(Integer.valueOf(-7), array.get(5));
		assertEquals("[1,\"a\\\"b\\n\",[true,null],2.5,null,-7]", array.toString());
	}
}
