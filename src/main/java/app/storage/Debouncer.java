/*
 * Debouncer throttles an action across the whole process. The first isReady call returns true and
 * blocks the calls that follow for 500 ms, and calls during that window do not extend it.
 */
package app.storage;

import java.util.Timer;
import java.util.TimerTask;

public class Debouncer {

    private static Timer timer;
    private static volatile boolean ready = true;

    /**
     * Cancels any earlier Timer so only one pending reset exists, then schedules ready to become
     * true again after 500 ms.
     */
    private static synchronized void restartTimer() {
        ready = false;
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ready = true;
            }
        }, 500L);
    }

    public static synchronized boolean isReady() {
        // The old value is kept because restartTimer sets ready to false before the return.
        boolean tmp = ready;
        if (ready) {
            restartTimer();
        }
        return tmp;
    }
}
