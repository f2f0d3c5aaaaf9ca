/*
 * Wires the context, the event store and the scheduler config into a JobInfoScheduler and returns
 * it as a WorkScheduler. The config comes from ConfigModule. Nothing is cached, so each call
 * builds a new scheduler.
 */
package scheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Provides the WorkScheduler: planned attempts become JobScheduler jobs, delayed as the config
 * says.
 */
final class PlannerModule {
  private PlannerModule() {
  }

  /** The clock is not needed here; the config holds its own. */
  static WorkScheduler create(
      Context context,
      EventStore store,
      SchedulerConfig config,
      Clock clock) {
    return new JobInfoScheduler(context, store, config);
  }
}
