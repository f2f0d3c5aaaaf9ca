package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import store.EventStore;
import sync.SyncGuard;
import time.Clock;
import transport.EventRecord;
import transport.TransportRoute;

public class SchedulerFactoriesTest {

  @Test
  public void factoriesBuildASchedulerThatStoresAndPlansByTheConfig() {
    List<String> stored = new ArrayList<>();
    EventStore store = new EventStore() {
      @Override
      public void persist(TransportRoute event, EventRecord record) {
        stored.add("persist " + event.getBackendName());
      }

      @Override
      public void recordNextCallTime(TransportRoute event, long timeMillis) {
        stored.add("due " + timeMillis);
      }
    };
    Clock clock = () -> 1_000;
    Executor direct = Runnable::run;
    SyncGuard guard = section -> section.execute();

    EventScheduler scheduler = EventSchedulerFactory.create(
        () -> direct,
        () -> name -> record -> record,
        ContextSchedulerFactory.create(
            () -> null, () -> store, SchedulerModuleFactory.create(() -> clock), () -> clock),
        () -> store,
        () -> guard).get();

    AtomicReference<Exception> outcome = new AtomicReference<>(new Exception("not called"));
    scheduler.schedule(() -> "cct", new EventRecord() { }, outcome::set);

    assertNull(outcome.get());
    assertEquals(List.of("persist cct", "due " + (1_000 + ConfigModule.BASE_DELAY_MS)), stored);
  }
}
