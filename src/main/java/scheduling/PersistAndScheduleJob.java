/*
 * Is the step run under EventScheduler's guard: ScheduleRunnable creates it with the decorated
 * event and passes it to runCriticalSection.
 */
package scheduling;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

/**
 * Locked section that stores the event under its transport context, and only then hands the
 * context to the planner.
 */
final class PersistAndScheduleJob implements SynchronizationGuard.CriticalSection<Object> {

  private final EventScheduler scheduler;
  private final TransportContext transportContext;
  private final EventInternal event;

  private PersistAndScheduleJob(
      EventScheduler scheduler,
      TransportContext transportContext,
      EventInternal event) {
    this.scheduler = scheduler;
    this.transportContext = transportContext;
    this.event = event;
  }

  public static SynchronizationGuard.CriticalSection<Object> create(
      EventScheduler scheduler,
      TransportContext transportContext,
      EventInternal event) {
    return new PersistAndScheduleJob(scheduler, transportContext, event);
  }

  @Override
  public Object execute() {
    // If persisting throws, no scheduling happens and the exception leaves through
    // runCriticalSection to ScheduleRunnable's catch, which reports it to the callback.
    scheduler.store.persist(transportContext, event);
    scheduler.workScheduler.schedule(transportContext, 1);

    // The section has no result; null only satisfies the Object type.
    return null;
  }
}
