package scheduling;

import android.content.Context;

import di.Checks;
import di.Factory;
import inject.Provider;
import store.EventStore;
import time.Clock;
import work.SchedulerConfig;
import work.WorkPlanner;

/**
 * Builds a WorkPlanner through PlannerModule.create, asking all four providers again on each
 * get().
 */
public final class ContextSchedulerFactory implements Factory<WorkPlanner> {
  private final Provider<Context> context;
  private final Provider<EventStore> store;
  private final Provider<SchedulerConfig> dispatcher;
  private final Provider<Clock> clock;

  public ContextSchedulerFactory(
      Provider<Context> context,
      Provider<EventStore> store,
      Provider<SchedulerConfig> dispatcher,
      Provider<Clock> clock) {
    this.context = context;
    this.store = store;
    this.dispatcher = dispatcher;
    this.clock = clock;
  }

  public static ContextSchedulerFactory create(
      Provider<Context> context,
      Provider<EventStore> store,
      Provider<SchedulerConfig> dispatcher,
      Provider<Clock> clock) {
    return new ContextSchedulerFactory(context, store, dispatcher, clock);
  }

  @Override
  public WorkPlanner get() {
    // The argument order must match provide: context, store, config, clock.
    return provide(context.get(), store.get(), dispatcher.get(), clock.get());
  }

  public static WorkPlanner provide(
      Context context,
      EventStore store,
      SchedulerConfig dispatcher,
      Clock clock) {
    // A null from PlannerModule.create fails here with this message and never reaches the caller.
    return Checks.checkNotNull(
        PlannerModule.create(context, store, dispatcher, clock),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
