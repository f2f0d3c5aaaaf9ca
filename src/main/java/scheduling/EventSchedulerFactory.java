package scheduling;

import java.util.concurrent.Executor;

import backends.BackendRegistry;
import di.Factory;
import inject.Provider;
import store.EventStore;
import sync.SyncGuard;
import work.WorkPlanner;

/**
 * Each get() builds a new EventScheduler and asks every provider for its value at that moment.
 */
public final class EventSchedulerFactory implements Factory<EventScheduler> {
  /**
   * Providers are held unresolved, so no dependency is created before get() is called.
   */
  private final Provider<Executor> executor;
  private final Provider<BackendRegistry> backends;
  private final Provider<WorkPlanner> persistor;
  private final Provider<EventStore> store;
  private final Provider<SyncGuard> jobScheduler;

  public EventSchedulerFactory(
      Provider<Executor> executor,
      Provider<BackendRegistry> backends,
      Provider<WorkPlanner> persistor,
      Provider<EventStore> store,
      Provider<SyncGuard> jobScheduler) {
    this.executor = executor;
    this.backends = backends;
    this.persistor = persistor;
    this.store = store;
    this.jobScheduler = jobScheduler;
  }

  public static EventSchedulerFactory create(
      Provider<Executor> executor,
      Provider<BackendRegistry> backends,
      Provider<WorkPlanner> persistor,
      Provider<EventStore> store,
      Provider<SyncGuard> jobScheduler) {
    // Same as the constructor; both keep the providers without calling them.
    return new EventSchedulerFactory(executor, backends, persistor, store, jobScheduler);
  }

  @Override
  public EventScheduler get() {
    return new EventScheduler(
        executor.get(), backends.get(), persistor.get(), store.get(), jobScheduler.get());
  }
}
