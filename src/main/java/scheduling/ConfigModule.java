/*
 * Builds the SchedulerConfig from the transport runtime's defaults for the given clock; the
 * private constructor keeps the class to its static factory.
 */
package scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Provides the scheduler's configuration: the transport runtime's default delays over the clock.
 */
final class ConfigModule {
  private ConfigModule() {
  }

  static SchedulerConfig create(Clock clock) {
    return SchedulerConfig.getDefault(clock);
  }
}
