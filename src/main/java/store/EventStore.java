package store;

import transport.EventRecord;
import transport.TransportRoute;

/**
 * Keeps events until they are sent.
 */
public interface EventStore {
  /** Stores the event with its record. */
  void persist(TransportRoute event, EventRecord record);

  /** Records the clock time, in milliseconds, at which the event's route is next due. */
  void recordNextCallTime(TransportRoute event, long timeMillis);
}
