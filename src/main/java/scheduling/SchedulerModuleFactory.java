/*
 * Dagger factory for the SchedulerConfig: get reads the clock from its provider each time and
 * provide builds the config through ConfigModule.create.
 */
package scheduling;

import dagger.internal.Preconditions;
import dagger.internal.Factory;
import javax.inject.Provider;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

public final class SchedulerModuleFactory implements Factory<SchedulerConfig> {
  private final Provider<Clock> provider;

  public SchedulerModuleFactory(Provider<Clock> provider) {
    this.provider = provider;
  }

  @Override
  public SchedulerConfig get() {
    return provide(provider.get());
  }

  public static SchedulerConfig provide(Clock clock) {
    // A null config becomes a NullPointerException with this message rather than being injected.
    return Preconditions.checkNotNull(
        ConfigModule.create(clock),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SchedulerModuleFactory create(Provider<Clock> provider) {
    return new SchedulerModuleFactory(provider);
  }
}
