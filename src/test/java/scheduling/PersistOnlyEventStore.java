/*
 * Each method other than persist has an empty body or returns a fixed 0, false or null. The
 * scheduler's tests therefore only ever override persist in an anonymous subclass.
 */
package scheduling;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

/** An event store for the scheduler's tests: only persist, which each test writes, does anything. */
abstract class PersistOnlyEventStore implements EventStore {
  @Override public void recordFailure(Iterable<PersistedEvent> events) { }
  @Override public void recordSuccess(Iterable<PersistedEvent> events) { }
  @Override public long getNextCallTime(TransportContext transportContext) { return 0; }
  @Override public void recordNextCallTime(TransportContext transportContext, long time) { }
  @Override public boolean hasPendingEventsFor(TransportContext transportContext) { return false; }
  /**
   * Null rather than an empty Iterable: code that iterated this result would throw
   * NullPointerException.
   */
  @Override public Iterable<PersistedEvent> loadBatch(TransportContext transportContext) { return null; }
  /**
   * Null here as well, with the same effect on any caller that iterates it.
   */
  @Override public Iterable<TransportContext> loadActiveContexts() { return null; }
  @Override public int cleanUp() { return 0; }
  @Override public void close() { }
}
