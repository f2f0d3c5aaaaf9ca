package net.obderia;

/**
 * Implementations of this class will be notified when a send starts,
 * fails, or succeeds.
 */
public interface SendObserver<T> {

    /**
     * The send failed.
     */
    void onFailed(T sender);

    /**
     * The send has started (or is already running).
     */
    void onStarted(T sender);

    /**
     * The send succeeded.
     */
    void onSucceeded(T sender);

}
