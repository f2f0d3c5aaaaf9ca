package scheduling;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import api.ScheduleCallback;
import backends.BackendRegistry;
import store.EventStore;
import sync.SyncGuard;
import transport.EventRecord;
import transport.TransportRoute;
import transport.TransportService;
import work.WorkPlanner;

/**
 * Schedules an event to be dispatched.
 */
public class EventScheduler implements Scheduler {

  /**
   * The logger is named after TransportService, so messages from this class appear under that
   * name.
   */
  static final Logger logger = Logger.getLogger(TransportService.class.getName());

  private final Executor executor;
  /**
   * These fields are package-private so ScheduleRunnable and PersistAndScheduleJob can reach them.
   */
  final BackendRegistry backends;
  final WorkPlanner persistor;
  final EventStore store;
  final SyncGuard jobScheduler;

  public EventScheduler(
      Executor executor,
      BackendRegistry backends,
      WorkPlanner persistor,
      EventStore store,
      SyncGuard jobScheduler) {
    this.executor = executor;
    this.backends = backends;
    this.persistor = persistor;
    this.store = store;
    this.jobScheduler = jobScheduler;
  }

  /**
   * Schedules the event on the executor; the callback receives the outcome.
   *
   * @param event the event to schedule.
   */
  @Override
  public void schedule(
      final TransportRoute event,
      final EventRecord transportCallback,
      final ScheduleCallback callback) {
    // Returns at once. Backend lookup, persisting and the callback all happen later on the
    // executor.
    executor.execute(ScheduleRunnable.create(this, event, callback, transportCallback));
  }
}
