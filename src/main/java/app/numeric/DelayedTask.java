/*
 * Repeats a task on the main looper through a single self-posting Runnable. start cancels any
 * pending run and schedules the first one period later. Each run schedules the next one before
 * doing the task, and stop removes whichever run is pending.
 */
package app.numeric;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every period (in ms), from one period after start until stop.
 * It can be started again after it stops.
 */
public class DelayedTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;
    private final int period;

    public DelayedTask(Runnable task, int period) {
        this.period = period;
        repeat = new Runnable() {
            @Override
            public void run() {
                // The next run is queued before the task, so the period counts from the start of
                // each run. A stop called inside the task still cancels that queued run.
                handler.postDelayed(this, DelayedTask.this.period);
                task.run();
            }
        };
    }

    public void start() {
        // Clearing first keeps a second start from running two chains at once.
        stop();
        handler.postDelayed(repeat, period);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
