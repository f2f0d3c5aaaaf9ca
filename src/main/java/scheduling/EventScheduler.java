package scheduling;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.Scheduler;

/**
 * Schedules an event to be dispatched.
 */
public class EventScheduler implements Scheduler {

  /**
   * The logger is named after TransportRuntime, so messages from this class appear under that
   * name.
   */
  static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());

  private final Executor executor;
  /**
   * These fields are package-private so ScheduleRunnable and PersistAndScheduleJob can reach them.
   */
  final BackendRegistry backends;
  final WorkScheduler workScheduler;
  final EventStore store;
  final SynchronizationGuard guard;

  public EventScheduler(
      Executor executor,
      BackendRegistry backends,
      WorkScheduler workScheduler,
      EventStore store,
      SynchronizationGuard guard) {
    this.executor = executor;
    this.backends = backends;
    this.workScheduler = workScheduler;
    this.store = store;
    this.guard = guard;
  }

  /**
   * Schedules the event on the executor; the callback receives the outcome.
   *
   * @param event the event to schedule.
   */
  @Override
  public void schedule(
      final TransportContext transportContext,
      final EventInternal event,
      final TransportScheduleCallback callback) {
    // Returns at once. Backend lookup, persisting and the callback all happen later on the
    // executor.
    executor.execute(ScheduleRunnable.create(this, transportContext, callback, event));
  }
}
