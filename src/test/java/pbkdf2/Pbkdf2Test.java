/*
 * Checks the project's Pbkdf2 against fixed expected keys. The derive helper builds
 * DerivationParams with HmacSHA1 and the salt's UTF-8 bytes, then calls deriveKey. The tests cover
 * whole 20-byte blocks, a length cut from the last block, a length of 0, and a non-ASCII password
 * checked against the JDK's own PBKDF2.
 */
package pbkdf2;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

/** PBKDF2-HMAC-SHA1 against the test vectors of RFC 6070. */
public class Pbkdf2Test {

  private static byte[] derive(String password, String salt, int iterations, int length) {
    DerivationParams params =
        new DerivationParams("HmacSHA1", "SHA1", salt.getBytes(StandardCharsets.UTF_8), iterations);
    return new Pbkdf2(params).deriveKey(password.toCharArray(), length);
  }

  private static byte[] hex(String hex) {
    // The "10" prefix keeps leading zero bytes, which BigInteger would drop. For "0c60…", the 42
    // digits give 21 bytes beginning 0x10, and the last 20 are copied, so out starts with 0x0c.
    byte[] b = new BigInteger("10" + hex, 16).toByteArray();
    byte[] out = new byte[hex.length() / 2];
    System.arraycopy(b, b.length - out.length, out, 0, out.length);
    return out;
  }

  @Test
  public void deriveKeyMatchesRfc6070() {
    assertArrayEquals(hex("0c60c80f961f0e71f3a9b524af6012062fe037a6"),
        derive("password", "salt", 1, 20));
    assertArrayEquals(hex("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957"),
        derive("password", "salt", 2, 20));
    assertArrayEquals(hex("4b007901b765489abead49d926f721d065a429c1"),
        derive("password", "salt", 4096, 20));
  }

  @Test
  public void lengthNotAMultipleOfTheMacLengthIsCutFromTheLastBlock() {
    // 25 bytes: a whole first block and 5 bytes of the second.
    assertArrayEquals(hex("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038"),
        derive("passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, 25));
    // 16 bytes: part of the first block; the password and salt hold NUL chars.
    assertArrayEquals(hex("56fa6aa75548099dcc37d7f03425e0c3"),
        derive("pass\0word", "sa\0lt", 4096, 16));
  }

  @Test
  public void zeroLengthGivesOneBlock() {
    // Length 0 gives the same 20 bytes as length 20 with one iteration, so deriveKey treats 0 as
    // one whole MAC-sized block.
    assertArrayEquals(hex("0c60c80f961f0e71f3a9b524af6012062fe037a6"),
        derive("password", "salt", 1, 0));
  }

  @Test
  public void passwordIsEncodedAsUtf8() throws Exception {
    // The JDK's PBKDF2WithHmacSHA1 keys the MAC with the UTF-8 bytes of the password.
    String password = "p\u00e4ssw\u00f6rd\u20ac";
    // PBEKeySpec takes its key length in bits, hence 20 * 8 for the 20 bytes asked of deriveKey.
    byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(new PBEKeySpec(password.toCharArray(),
            "salt".getBytes(StandardCharsets.UTF_8), 2, 20 * 8))
        .getEncoded();
    assertArrayEquals(expected, derive(password, "salt", 2, 20));
  }
}
