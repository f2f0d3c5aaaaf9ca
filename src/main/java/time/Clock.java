package time;

public interface Clock {
  /** The current time in milliseconds. */
  long getTime();
}
