package scheduling;

import sync.SyncGuard;
import transport.EventRecord;
import transport.TransportRoute;

/**
 * Locked section that stores the event with its callback, and only then hands the event to the
 * planner.
 */
final class PersistAndScheduleJob implements SyncGuard.Section {

  private final EventScheduler scheduler;
  private final TransportRoute event;
  private final EventRecord transportCallback;

  private PersistAndScheduleJob(
      EventScheduler scheduler,
      TransportRoute event,
      EventRecord transportCallback) {
    this.scheduler = scheduler;
    this.event = event;
    this.transportCallback = transportCallback;
  }

  public static SyncGuard.Section create(
      EventScheduler scheduler,
      TransportRoute event,
      EventRecord transportCallback) {
    return new PersistAndScheduleJob(scheduler, event, transportCallback);
  }

  @Override
  public Object execute() {
    // Keep this order: the event is stored before the planner is asked to schedule it.
    scheduler.store.persist(event, transportCallback);
    scheduler.persistor.schedule(event, 1);

    // No result is needed from this section.
    return null;
  }
}
