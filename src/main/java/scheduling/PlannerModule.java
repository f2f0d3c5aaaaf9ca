package scheduling;

import android.content.Context;

import store.EventStore;
import time.Clock;
import work.SchedulerConfig;
import work.WorkPlanner;

/**
 * Provides the WorkPlanner: it records in the store when each planned attempt is due, as the
 * config says.
 */
final class PlannerModule {
  private PlannerModule() {
  }

  /** The context and clock are not needed by this in-process planner; the config holds the clock. */
  static WorkPlanner create(
      Context context,
      final EventStore store,
      final SchedulerConfig config,
      Clock clock) {
    return (event, attempt) -> store.recordNextCallTime(event, config.getDueTime(attempt));
  }
}
