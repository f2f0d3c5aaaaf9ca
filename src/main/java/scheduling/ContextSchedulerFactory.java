/*
 * Dagger factory for the WorkScheduler used by EventScheduler; the static create and provide let
 * callers build it with or without providers.
 */
package scheduling;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;
import javax.inject.Provider;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

/**
 * Builds a WorkScheduler through PlannerModule.create, asking all four providers again on each
 * get().
 */
public final class ContextSchedulerFactory implements Factory<WorkScheduler> {
  private final Provider<Context> context;
  private final Provider<EventStore> store;
  private final Provider<SchedulerConfig> config;
  private final Provider<Clock> clock;

  /**
   * Providers are stored, not called; nothing is built until get.
   */
  public ContextSchedulerFactory(
      Provider<Context> context,
      Provider<EventStore> store,
      Provider<SchedulerConfig> config,
      Provider<Clock> clock) {
    this.context = context;
    this.store = store;
    this.config = config;
    this.clock = clock;
  }

  public static ContextSchedulerFactory create(
      Provider<Context> context,
      Provider<EventStore> store,
      Provider<SchedulerConfig> config,
      Provider<Clock> clock) {
    return new ContextSchedulerFactory(context, store, config, clock);
  }

  @Override
  public WorkScheduler get() {
    // Providers are read in argument order, and nothing is cached here, so each call goes back to
    // PlannerModule.create.
    return provide(context.get(), store.get(), config.get(), clock.get());
  }

  public static WorkScheduler provide(
      Context context,
      EventStore store,
      SchedulerConfig config,
      Clock clock) {
    // A null from PlannerModule.create is turned into a NullPointerException carrying this message
    // instead of being injected.
    return Preconditions.checkNotNull(
        PlannerModule.create(context, store, config, clock),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
