package api;

/**
 * Told the outcome of a schedule call.
 */
public interface ScheduleCallback {
  /** Called with null on success, otherwise with the failure. */
  void onSchedule(Exception error);
}
