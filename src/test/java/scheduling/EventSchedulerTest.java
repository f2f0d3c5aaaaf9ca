package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

import backends.Backend;
import backends.BackendRegistry;
import store.EventStore;
import sync.SyncGuard;
import transport.EventRecord;
import transport.TransportRoute;
import work.WorkPlanner;

public class EventSchedulerTest {

  /** What the store, the planner and the callback were told, in order. */
  private final List<Object> log = new ArrayList<>();
  private final List<Runnable> queued = new ArrayList<>();
  private final Executor executor = queued::add;

  private final EventRecord record = new EventRecord() { };
  private final EventRecord prepared = new EventRecord() { };
  private final Backend backend = r -> r == record ? prepared : null;
  private final BackendRegistry registry = name -> "cct".equals(name) ? backend : null;
  private final WorkPlanner planner = (event, attempt) -> log.add("planned " + attempt);
  private final Object lock = new Object();
  private final SyncGuard guard = section -> {
    synchronized (lock) {
      log.add("locked");
      return section.execute();
    }
  };

  private EventStore store(RuntimeException failure) {
    return new EventStore() {
      @Override
      public void persist(TransportRoute event, EventRecord r) {
        if (failure != null) {
          throw failure;
        }
        log.add(r);
      }

      @Override
      public void recordNextCallTime(TransportRoute event, long timeMillis) {
        log.add("next call");
      }
    };
  }

  private void schedule(String backendName, EventStore store) {
    new EventScheduler(executor, registry, planner, store, guard)
        .schedule(() -> backendName, record, e -> log.add(e == null ? "ok" : e));
    // schedule returns before the work runs on the executor.
    assertTrue(log.isEmpty());
    assertEquals(1, queued.size());
    queued.get(0).run();
  }

  @Test
  public void unknownBackendIsReportedAndNothingStored() {
    schedule("nope", store(null));

    assertEquals(1, log.size());
    IllegalArgumentException e = (IllegalArgumentException) log.get(0);
    assertEquals("Transport backend 'nope' is not registered", e.getMessage());
  }

  @Test
  public void knownBackendStoresThePreparedRecordThenPlans() {
    schedule("cct", store(null));

    assertEquals(List.of("locked", prepared, "planned 1", "ok"), log);
  }

  @Test
  public void failureInsideTheLockedSectionReachesTheCallback() {
    RuntimeException failure = new IllegalStateException("disk full");
    schedule("cct", store(failure));

    assertEquals(List.of("locked", failure), log);
  }
}
