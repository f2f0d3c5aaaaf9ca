package backends;

import transport.EventRecord;

/**
 * A transport backend that events are sent through.
 */
public interface Backend {
  /** Returns the record to store for the event, made from the caller's record. */
  EventRecord prepare(EventRecord record);
}
