/*
 * Turns a char array into UTF-8 bytes through NIO buffers, copying only the encoded range and
 * zeroing the encoder's buffer afterwards. The input chars are left as they are, for the caller to
 * handle.
 */
package encoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helpers for char arrays that hold secrets, such as passwords.
 */
public final class CharArrays {
  private CharArrays() {
  }

  /**
   * Encodes the chars as UTF-8 without making a String of them.
   */
  public static byte[] toBytes(char[] chars) {
    ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
    // The encoder's array can be longer than its content, so only position to limit is copied;
    // "pé" gives three bytes.
    byte[] bytes = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
    // The encoder's buffer holds the same secret: clear it.
    Arrays.fill(encoded.array(), (byte) 0);
    return bytes;
  }
}
