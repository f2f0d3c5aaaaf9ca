package protocol;

/**
 * A message of the tracking protocol, as Codec converts it; Packet is the app's implementation.
 */
public interface Message {
  /** The line (or, for an image, the file path) that goes to the server. */
  String getData();
}
