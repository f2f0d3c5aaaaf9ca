package transport;

/**
 * An event to be sent, and the backend it goes through.
 */
public interface TransportRoute {
  String getBackendName();
}
