/*
 * Carries one schedule request onto EventScheduler's executor: it finds the backend named by the
 * transport context, lets it decorate the event, then stores and schedules it inside the guard
 * through PersistAndScheduleJob. The outcome goes to the callback as null on success or as the
 * exception.
 */
package scheduling;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

/** Runnable used to dispatch a message. */
final class ScheduleRunnable implements Runnable {

  private final EventScheduler scheduler;
  private final TransportContext transportContext;
  private final TransportScheduleCallback callback;
  private final EventInternal event;

  private ScheduleRunnable(
      EventScheduler scheduler,
      TransportContext transportContext,
      TransportScheduleCallback callback,
      EventInternal event) {
    this.scheduler = scheduler;
    this.transportContext = transportContext;
    this.callback = callback;
    this.event = event;
  }

  public static Runnable create(
      EventScheduler scheduler,
      TransportContext transportContext,
      TransportScheduleCallback callback,
      EventInternal event) {
    return new ScheduleRunnable(scheduler, transportContext, callback, event);
  }

  @Override
  public void run() {
    try {
      TransportBackend backend = scheduler.backends.get(transportContext.getBackendName());
      // An unregistered backend name ends the run here: nothing is stored and the callback gets an
      // IllegalArgumentException with the name.
      if (backend == null) {
        String errorMsg = String.format("Transport backend '%s' is not registered", transportContext.getBackendName());

        EventScheduler.logger.warning(errorMsg);
        callback.onSchedule(new IllegalArgumentException(errorMsg));
        return;
      }

      // The backend decorates the event before it is stored.
      EventInternal decoratedEvent = backend.decorate(event);
      scheduler.guard.runCriticalSection(
          PersistAndScheduleJob.create(scheduler, transportContext, decoratedEvent));

      // Reached only after the critical section returns normally.
      callback.onSchedule(null);
    } catch (Exception ex) {
      // Any exception from lookup, decoration or the critical section is logged and handed to the
      // callback instead of escaping the executor thread.
      EventScheduler.logger.warning("Error scheduling event " + ex.getMessage());

      callback.onSchedule(ex);
    }
  }
}
