/*
 * Abstract contract for turning raw bytes into a protocol message and back.
 */
package codec;

import protocol.Message;

public abstract class Codec {
  public abstract Message decode(byte[] buffer);

  public abstract byte[] encode(Message message);
}
