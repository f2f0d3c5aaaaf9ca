package scheduling;

import api.ScheduleCallback;
import transport.EventRecord;
import transport.TransportRoute;

/**
 * Schedules events to be sent.
 */
public interface Scheduler {
  /** Schedules the event with its record; the callback receives the outcome. */
  void schedule(TransportRoute event, EventRecord transportCallback, ScheduleCallback callback);
}
