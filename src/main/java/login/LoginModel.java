/*
 * Runs one sign-in at a time on an AsyncTask and reports its start, success or failure to
 * SendObserver listeners. The running flag and the task field are shared with the inner task:
 * execute sets them, and onPostExecute or cancel clears them. A cancelled AsyncTask never reaches
 * onPostExecute, so cancel ends a sign-in without telling any observer.
 */
package login;

import android.database.Observable;
import android.os.AsyncTask;

import net.obderia.SendObserver;
import net.obderia.SocketClient;

/**
 * Signs in with SocketClient.connect() in the background and tells its observers, the way
 * FileSender tells of a send. Observers registered while it runs hear onStarted at once.
 */
public class LoginModel {

    private boolean running;
    private LoginTask task;
    private final LoginObservable observers = new LoginObservable();

    public void addObserver(SendObserver<LoginModel> observer) {
        // android.database.Observable throws when the same observer is registered twice, or when
        // it is null.
        observers.registerObserver(observer);
        if (running) {
            observer.onStarted(this);
        }
    }

    public void removeObserver(SendObserver<LoginModel> observer) {
        observers.unregisterObserver(observer);
    }

    public void execute(SocketClient client) {
        // A second execute while a sign-in runs is ignored; observers already had onStarted for
        // the running one.
        if (running) {
            return;
        }
        running = true;
        observers.notifyStarted();
        task = new LoginTask(client);
        task.execute();
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        running = false;
    }

    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private final SocketClient client;

        LoginTask(SocketClient client) {
            this.client = client;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; the Boolean it returns becomes onPostExecute's argument on
            // the main thread.
            return client.connect();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // State is cleared before notifying, so an observer may call execute again from
            // onSucceeded or onFailed.
            running = false;
            task = null;
            if (result) {
                observers.notifySucceeded();
            } else {
                observers.notifyFailed();
            }
        }
    }

    private class LoginObservable extends Observable<SendObserver<LoginModel>> {

        void notifyFailed() {
            for (SendObserver<LoginModel> observer : mObservers) {
                observer.onFailed(LoginModel.this);
            }
        }

        void notifyStarted() {
            for (SendObserver<LoginModel> observer : mObservers) {
                observer.onStarted(LoginModel.this);
            }
        }

        void notifySucceeded() {
            for (SendObserver<LoginModel> observer : mObservers) {
                observer.onSucceeded(LoginModel.this);
            }
        }
    }
}
