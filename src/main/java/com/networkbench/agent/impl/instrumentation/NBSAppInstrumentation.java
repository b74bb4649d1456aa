/*
 * Measures the app's launch once: the first call at the end of an activity resume computes the
 * time since the process started and logs it.
 */
package com.networkbench.agent.impl.instrumentation;

import android.os.Process;
import android.os.SystemClock;

import com.networkbench.agent.impl.f.TraceLog;

public class NBSAppInstrumentation {
    private static boolean launchEnded;

    /**
     * Called when an activity's resume ends. The first call closes the app's launch and logs its
     * time from the process start; later calls do nothing.
     */
    public static synchronized void activityResumeEndIns() {
        // The flag is static and the method is synchronized, so only one caller per process ever
        // logs.
        if (launchEnded) {
            return;
        }

        launchEnded = true;
        // Both values are elapsed-realtime milliseconds, so the difference is the time since the
        // process started; for example, 12500 − 11300 gives 1200 ms.
        long launchTime = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        TraceLog.info("app launch time: " + launchTime + " ms");
    }
}
