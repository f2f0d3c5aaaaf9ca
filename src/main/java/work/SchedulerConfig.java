package work;

/**
 * When planned work is due.
 */
public interface SchedulerConfig {
  /** The clock time, in milliseconds, at which the given attempt (1 for the first) is due. */
  long getDueTime(int attempt);
}
