/*
 * Starts the agent: it stores the application context in the shared config, gives the trace engine
 * a thread probe built on the main Looper and the current Thread, hands the engine the same
 * context, and only then turns the agent on. Because enabling is the last step, the engine already
 * has its probe and context when tracing starts.
 */
package com.networkbench.agent.impl;

import android.content.Context;
import android.os.Looper;

import com.networkbench.agent.impl.api.v2.ISystemTrace;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.n.AgentConfig;

/**
 * The agent's start: the app calls start once with its Context.
 */
public class NBSAgent {
    public static void start(Context context) {
        // The application context is kept rather than the one passed in, so an Activity passed
        // here is not held by the process-wide config and engine.
        Context appContext = context.getApplicationContext();
        AgentConfig.getInstance().setContext(appContext);
        NBSEventTraceEngine.setSystemTrace(new ISystemTrace() {
            @Override
            public boolean isUIThread() {
                // A thread with no Looper gets null from myLooper, so it counts as off the UI
                // thread.
                return Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public long getCurrentThreadId() {
                return Thread.currentThread().getId();
            }

            @Override
            public String getCurrentThreadName() {
                return Thread.currentThread().getName();
            }
        });
        NBSEventTraceEngine.setAppContext(appContext);
        AgentConfig.getInstance().setEnabled(true);
    }
}
