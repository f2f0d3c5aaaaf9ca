/*
 * Dagger factory for EventScheduler: it holds one provider per constructor argument and, on each
 * get, reads all five and builds a fresh EventScheduler, so no instance is shared between calls.
 */
package scheduling;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import dagger.internal.Factory;
import javax.inject.Provider;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

public final class EventSchedulerFactory implements Factory<EventScheduler> {
  private final Provider<Executor> executor;
  private final Provider<BackendRegistry> backends;
  private final Provider<WorkScheduler> workScheduler;
  private final Provider<EventStore> store;
  private final Provider<SynchronizationGuard> guard;

  public EventSchedulerFactory(
      Provider<Executor> executor,
      Provider<BackendRegistry> backends,
      Provider<WorkScheduler> workScheduler,
      Provider<EventStore> store,
      Provider<SynchronizationGuard> guard) {
    this.executor = executor;
    this.backends = backends;
    this.workScheduler = workScheduler;
    this.store = store;
    this.guard = guard;
  }

  /**
   * Same as the constructor; the providers are kept, not read.
   */
  public static EventSchedulerFactory create(
      Provider<Executor> executor,
      Provider<BackendRegistry> backends,
      Provider<WorkScheduler> workScheduler,
      Provider<EventStore> store,
      Provider<SynchronizationGuard> guard) {
    return new EventSchedulerFactory(executor, backends, workScheduler, store, guard);
  }

  @Override
  public EventScheduler get() {
    // Order follows the EventScheduler constructor; the backends, work scheduler, store and guard
    // built here are the fields ScheduleRunnable and PersistAndScheduleJob later read.
    return new EventScheduler(
        executor.get(), backends.get(), workScheduler.get(), store.get(), guard.get());
  }
}
