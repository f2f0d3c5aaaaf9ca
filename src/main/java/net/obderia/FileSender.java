/*
 * Runs one packet send at a time on an AsyncTask and reports its start, success or failure to
 * registered observers. send registers the caller's observer, announces the start, sets the
 * running flag and hands the packet to a SendWorker. The worker's background step calls
 * SocketClient.sendRequest, and its result callback clears the flag and chooses between the
 * succeeded and failed notifications. The running flag is the only guard against overlapping
 * sends. Observers stay registered across sends until unregisterObserver removes them, so each
 * later send notifies them too.
 */
package net.obderia;

import android.database.Observable;
import android.os.AsyncTask;

import java.util.ArrayList;

import protocol.Packet;

/**
 * Starts sending a Packet via a socket. Only accepts one packet at a time!!
 * <p>
 * Call {@link #registerObserver(SendObserver)} to register SendObserver's.
 * Observers may be added either before or after calling any the send methods.
 * If the sender is already running, the observer will be notified about it
 * right after being registered.
 */
public class FileSender {

    private boolean running;

    private SendWorker worker;
    private final SendObservable observers = new SendObservable();

    SendObserver<FileSender> observer = null;

    /**
     * Register a new observer to this sender.
     *
     * @param observer the observer to notify
     */
    public void registerObserver(SendObserver<FileSender> observer) {
        // An observer that is still registered, say from an earlier send, is kept once.
        if (!observers.isRegistered(observer)) {
            // android.database.Observable.registerObserver throws on an observer that is already
            // present, hence the isRegistered check first.
            observers.registerObserver(observer);
        }
        // If the sender happens to be already running, make sure the observer
        // knows about it right away.
        if (running) {
            observer.onStarted(this);
        }
    }

    /**
     * Sends the packet in the background, unless a send is already running.
     *
     * @param client   the client used for sending
     * @param packet   the packet to send
     * @param observer the observer to register and notify
     */
    public void send(SocketClient client, Packet packet, SendObserver<FileSender> observer) {
        // A call made while a send is in flight is dropped silently: its packet is not sent and
        // its observer is not registered.
        if (running) {
            return;
        }

        registerObserver(observer);
        this.observer = observer;

        // running is still false during registerObserver above, so the new observer gets onStarted
        // only here, once, together with every other registered observer.
        observers.notifyStarted();

        // Cleared only in onPostExecute, so the next send is accepted only after this worker's
        // result has been delivered.
        running = true;
        this.worker = new SendWorker(client);
        this.worker.execute(packet);

    }

    public void unregisterObserver(SendObserver<FileSender> observer) {
        observers.unregisterObserver(observer);
    }

    /**
     * The SendWorker class/object takes care of fiddling around with the actual
     * sending.
     */
    private class SendWorker extends AsyncTask<Packet, Void, Boolean> {
        private SocketClient client;

        public SendWorker(SocketClient client) {
            this.client = client;
        }

        @Override
        protected Boolean doInBackground(Packet... packet) {
            try {
                return this.client.sendRequest(packet[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // An interrupt during sendRequest's retry pauses reaches observers as an ordinary
            // failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // FileSender is done!
            FileSender.this.running = false;
            // true only when the server acknowledged the packet; connect, I/O and reply-timeout
            // problems in sendRequest all arrive here as false.
            if (result) {
                observers.notifySucceeded();
            } else {
                observers.notifyFailed();
            }
        }
    }

    /**
     * The SendObservable handles communications with Observers.
     */
    private class SendObservable extends Observable<SendObserver<FileSender>> {

        /**
         * Locks mObservers the same way Observable's own register and unregister methods do.
         */
        public boolean isRegistered(SendObserver<FileSender> observer) {
            synchronized (mObservers) {
                return mObservers.contains(observer);
            }
        }

        // Observers may unregister themselves from their callback, so a copy is walked.
        public void notifyFailed() {
            for (SendObserver<FileSender> observer : new ArrayList<>(mObservers)) {
                observer.onFailed(FileSender.this);
            }
        }

        public void notifyStarted() {
            for (SendObserver<FileSender> observer : mObservers) {
                observer.onStarted(FileSender.this);
            }
        }

        public void notifySucceeded() {
            for (SendObserver<FileSender> observer : new ArrayList<>(mObservers)) {
                observer.onSucceeded(FileSender.this);
            }
        }
    }
}
