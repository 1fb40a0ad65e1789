/*
 * Splits a callback's work across threads. execute runs onStart on the calling thread, then
 * doInBackground on a new thread, and finally posts onComplete to the main looper once the work
 * returns.
 */
package app.numeric;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback's work on its own thread: onStart first on the caller's thread, then
 * doInBackground on the new thread, then onComplete on the main thread.
 */
public class BackgroundTask {
    public interface TaskCallback {
        void onStart();

        void doInBackground();

        void onComplete();
    }

    private final TaskCallback callback;

    public BackgroundTask(TaskCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        callback.onStart();
        // The handler is bound to the main looper, so onComplete runs on the main thread whichever
        // thread called execute.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            callback.doInBackground();
            // This runs only after doInBackground returns. If it throws, the thread ends and
            // onComplete is never posted.
            main.post(callback::onComplete);
        }).start();
    }
}
