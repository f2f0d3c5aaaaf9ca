package scheduling;

import api.ScheduleCallback;
import backends.Backend;
import transport.EventRecord;
import transport.TransportRoute;

/** Runnable used to dispatch a message. */
final class ScheduleRunnable implements Runnable {

  private final EventScheduler scheduler;
  private final TransportRoute event;
  private final ScheduleCallback callback;
  private final EventRecord transportCallback;

  /**
   * Reports the outcome through callback: null on success, otherwise the exception.
   */
  private ScheduleRunnable(
      EventScheduler scheduler,
      TransportRoute event,
      ScheduleCallback callback,
      EventRecord transportCallback) {
    this.scheduler = scheduler;
    this.event = event;
    this.callback = callback;
    this.transportCallback = transportCallback;
  }

  public static Runnable create(
      EventScheduler scheduler,
      TransportRoute event,
      ScheduleCallback callback,
      EventRecord transportCallback) {
    return new ScheduleRunnable(scheduler, event, callback, transportCallback);
  }

  @Override
  public void run() {
    try {
      Backend backend = scheduler.backends.get(event.getBackendName());
      // An unknown backend name is reported to the callback rather than thrown, and nothing is
      // persisted.
      if (backend == null) {
        String errorMsg = String.format("Transport backend '%s' is not registered", event.getBackendName());

        EventScheduler.logger.warning(errorMsg);
        callback.onSchedule(new IllegalArgumentException(errorMsg));
        return;
      }

      // The backend wraps the transport callback before it is stored along with the event.
      EventRecord jobCallback = backend.prepare(transportCallback);
      // Storing and planning run together inside the guard's locked section.
      scheduler.jobScheduler.runLocked(
          PersistAndScheduleJob.create(scheduler, event, jobCallback));

      callback.onSchedule(null);
    } catch (Exception ex) {
      // Failures from prepare or the locked section are logged and passed to the callback, not
      // thrown to the executor.
      EventScheduler.logger.warning("Error scheduling event " + ex.getMessage());

      callback.onSchedule(ex);
    }
  }
}
