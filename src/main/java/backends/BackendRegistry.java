package backends;

/**
 * The transport backends, by name.
 */
public interface BackendRegistry {
  /** Returns the backend registered under name, or null when there is none. */
  Backend get(String name);
}
