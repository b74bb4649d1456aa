/*
 * Writes agent messages to the Android log under one fixed tag, at info, error and debug level,
 * optionally with a throwable's stack trace.
 */
package com.networkbench.agent.impl.f;

import android.util.Log;

public class AgentLogger {
    /**
     * Tests find the agent's log lines by filtering on this tag.
     */
    public static final String TAG = "NBSAgent";

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void info(String message, Throwable cause) {
        Log.i(TAG, message, cause);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }
}
