package transport;

/**
 * What is stored along with an event until it is sent.
 */
public interface EventRecord {
}
