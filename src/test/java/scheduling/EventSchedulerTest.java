/*
 * Drives EventScheduler with hand-made collaborators that all append to one shared log, so each
 * test checks both what happened and in what order. The executor only queues the Runnable. The
 * schedule helper asserts that nothing has run yet, then runs the one queued task itself. The
 * registry knows only "cct", whose backend turns the raw event into a second, decorated event. The
 * guard logs "locked" before its section, the planner logs the attempt number, and the callback
 * logs "ok" or the exception it got.
 */
package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class EventSchedulerTest {

  /** What the store, the planner and the callback were told, in order. */
  private final List<Object> log = new ArrayList<>();
  private final List<Runnable> queued = new ArrayList<>();
  private final Executor executor = queued::add;

  private final EventInternal event = event("raw");
  private final EventInternal decorated = event("decorated");
  private final TransportBackend backend = new TransportBackend() {
    @Override
    public EventInternal decorate(EventInternal e) {
      // Only the test's raw event is decorated, so a persisted decorated event proves that
      // decoration ran before the store.
      return e == event ? decorated : null;
    }

    @Override
    public BackendResponse send(BackendRequest request) {
      // Scheduling is expected not to send, so send throws.
      throw new UnsupportedOperationException();
    }
  };
  /**
   * Any name but "cct" gives null, which the unknown-backend test relies on.
   */
  private final BackendRegistry registry = name -> "cct".equals(name) ? backend : null;
  private final WorkScheduler planner = new WorkScheduler() {
    @Override
    public void schedule(TransportContext context, int attempt) {
      log.add("planned " + attempt);
    }

    @Override
    public void schedule(TransportContext context, int attempt, boolean force) {
      log.add("planned " + attempt);
    }
  };
  private final Object lock = new Object();
  private final SynchronizationGuard guard = new SynchronizationGuard() {
    @Override
    public <T> T runCriticalSection(CriticalSection<T> section) {
      // Logs "locked" before running the section, so log entries after it happened inside the
      // critical section.
      synchronized (lock) {
        log.add("locked");
        return section.execute();
      }
    }
  };

  static EventInternal event(String transportName) {
    return EventInternal.builder()
        .setTransportName(transportName)
        .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[0]))
        .setEventMillis(1)
        .setUptimeMillis(1)
        .build();
  }

  /** A store that logs what is persisted, or fails with the given failure; nothing else is used. */
  private EventStore store(RuntimeException failure) {
    return new PersistOnlyEventStore() {
      @Override
      public PersistedEvent persist(TransportContext context, EventInternal e) {
        // The failure is thrown from inside the guarded section, before persist logs anything.
        if (failure != null) {
          throw failure;
        }
        log.add(e);
        return null;
      }
    };
  }

  private void schedule(String backendName, EventStore store) {
    new EventScheduler(executor, registry, planner, store, guard)
        .schedule(TransportContext.builder().setBackendName(backendName).build(), event,
            e -> log.add(e == null ? "ok" : e));
    // schedule returns before the work runs on the executor.
    assertTrue(log.isEmpty());
    assertEquals(1, queued.size());
    // Runs the queued work on the test thread, so every log entry is in place before the test's
    // own assertions.
    queued.get(0).run();
  }

  @Test
  public void unknownBackendIsReportedAndNothingStored() {
    schedule("nope", store(null));

    // One entry only: no "locked", no persisted event and no plan, so an unknown backend is
    // rejected before the guard is taken.
    assertEquals(1, log.size());
    IllegalArgumentException e = (IllegalArgumentException) log.get(0);
    assertEquals("Transport backend 'nope' is not registered", e.getMessage());
  }

  @Test
  public void knownBackendStoresTheDecoratedEventThenPlans() {
    schedule("cct", store(null));

    // Guard taken, then the decorated event (not the raw one) persisted, then a job planned with
    // attempt 1, and success reported last.
    assertEquals(List.of("locked", decorated, "planned 1", "ok"), log);
  }

  @Test
  public void failureInsideTheLockedSectionReachesTheCallback() {
    RuntimeException failure = new IllegalStateException("disk full");
    schedule("cct", store(failure));

    // Nothing is planned after the failure. The callback gets the same exception instance, since
    // Throwable equality is identity, so it is not wrapped.
    assertEquals(List.of("locked", failure), log);
  }
}
