/*
 * Wires an EventScheduler through EventSchedulerFactory, ContextSchedulerFactory and
 * SchedulerModuleFactory, each fed suppliers of hand-made parts, and runs one schedule call under
 * Robolectric. With a direct executor and a guard that takes no lock, all the work finishes before
 * schedule returns. The test can then check at once that the callback got null and that the store
 * persisted for the cct backend. It also checks that the framework JobScheduler holds exactly one
 * pending job whose extras name the backend and attempt 1.
 */
package scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.Clock;

@RunWith(RobolectricTestRunner.class)
public class SchedulerFactoriesTest {

  @Test
  public void factoriesBuildASchedulerThatStoresTheEventAndPlansAJob() {
    Context context = RuntimeEnvironment.getApplication();
    List<String> stored = new ArrayList<>();
    EventStore store = new PersistOnlyEventStore() {
      @Override
      public PersistedEvent persist(TransportContext transportContext, EventInternal event) {
        stored.add("persist " + transportContext.getBackendName());
        return null;
      }
    };
    // A fixed clock of 1000 ms is shared by the scheduler module and the context scheduler.
    Clock clock = () -> 1_000;
    // Runs work on the calling thread, so schedule has done everything by the time it returns.
    Executor direct = Runnable::run;
    SynchronizationGuard guard = new SynchronizationGuard() {
      @Override
      public <T> T runCriticalSection(CriticalSection<T> section) {
        // Runs the section directly, with no lock.
        return section.execute();
      }
    };

    EventScheduler scheduler = EventSchedulerFactory.create(
        () -> direct,
        () -> name -> new TransportBackend() {
          @Override
          public EventInternal decorate(EventInternal event) {
            return event;
          }

          @Override
          public BackendResponse send(BackendRequest request) {
            throw new UnsupportedOperationException();
          }
        },
        ContextSchedulerFactory.create(
            () -> context, () -> store, SchedulerModuleFactory.create(() -> clock), () -> clock),
        () -> store,
        () -> guard).get();

    // Starts as a non-null marker, so assertNull proves that the callback ran and reported success
    // with null.
    AtomicReference<Exception> outcome = new AtomicReference<>(new Exception("not called"));
    scheduler.schedule(TransportContext.builder().setBackendName("cct").build(),
        EventSchedulerTest.event("t"), outcome::set);

    assertNull(outcome.get());
    assertEquals(List.of("persist cct"), stored);
    // Robolectric's JobScheduler keeps scheduled jobs, so the planner's result can be read back
    // through the application context.
    List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
    assertEquals(1, jobs.size());
    assertEquals("cct", jobs.get(0).getExtras().getString("backendName"));
    assertEquals(1, jobs.get(0).getExtras().getInt("attemptNumber"));
  }
}
