package scheduling;

import di.Checks;
import di.Factory;
import inject.Provider;
import time.Clock;
import work.SchedulerConfig;

public final class SchedulerModuleFactory implements Factory<SchedulerConfig> {
  private final Provider<Clock> provider;

  public SchedulerModuleFactory(Provider<Clock> provider) {
    this.provider = provider;
  }

  @Override
  public SchedulerConfig get() {
    // The clock is fetched again on every call.
    return provide(provider.get());
  }

  public static SchedulerConfig provide(Clock provider) {
    // A null from ConfigModule.create fails here, with this message, and never reaches the caller.
    return Checks.checkNotNull(
        ConfigModule.create(provider),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SchedulerModuleFactory create(Provider<Clock> provider) {
    return new SchedulerModuleFactory(provider);
  }
}
