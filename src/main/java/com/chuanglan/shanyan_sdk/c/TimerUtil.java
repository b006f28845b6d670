/*
 * Runs timeout callbacks on one shared Timer thread: scheduleTimeout lazily creates the timer and
 * queues a one-shot task, and cancel discards every pending task at once.
 */
package com.chuanglan.shanyan_sdk.c;

import android.os.SystemClock;

import com.chuanglan.shanyan_sdk.tool.CallbackManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器，用来管理超时时间
 *
 */

public class TimerUtil {
    private static Timer timer;


    public static void cancel() {
        if (timer != null) {
            timer.cancel();
            // Dropping the reference lets the next scheduleTimeout create a fresh Timer, since a
            // cancelled one rejects new tasks.
            timer = null;
        }
    }


    public static void scheduleTimeout(final String tag, long delay, final int type, final long startTime, final long extra1, final long extra2) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // Reports code 1023 with the uptime elapsed since startTime, so a startTime of
                // 1000 fired at 4000 passes 3000.
                CallbackManager.getInstance().dispatchResult(tag, 1023, "超时", type, "1023", "超时", SystemClock.uptimeMillis() - startTime, extra1, extra2, false);

            }
        }, delay);
    }
}
