package sync;

/**
 * Runs sections of work under a lock.
 */
public interface SyncGuard {
  /** Runs the section while holding the lock and returns its result. */
  Object runLocked(Section section);

  /** Work to run under the lock. */
  interface Section {
    Object execute();
  }
}
