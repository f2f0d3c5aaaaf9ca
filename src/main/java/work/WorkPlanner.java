package work;

import transport.TransportRoute;

/**
 * Plans the sending of stored events.
 */
public interface WorkPlanner {
  /** Plans the given attempt (1 for the first) to send the event. */
  void schedule(TransportRoute event, int attempt);
}
