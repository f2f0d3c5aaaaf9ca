package scheduling;

import time.Clock;
import work.SchedulerConfig;

/**
 * Provides the scheduler's configuration: the first attempt is due after a base delay, each later
 * one after twice the delay before it, up to a maximum.
 */
final class ConfigModule {
  static final long BASE_DELAY_MS = 30_000;
  static final long MAX_DELAY_MS = 60 * 60_000;

  private ConfigModule() {
  }

  static SchedulerConfig create(final Clock clock) {
    return attempt -> {
      long delay = BASE_DELAY_MS << Math.min(Math.max(attempt - 1, 0), 16);
      return clock.getTime() + Math.min(delay, MAX_DELAY_MS);
    };
  }
}
