/*
 * Process-wide agent settings held in one eagerly created singleton: the on/off switch, the
 * application context and the minimum event duration. The fields are volatile, so a value set on
 * one thread is seen on others, but there is no lock and no combined update.
 */
package com.networkbench.agent.impl.n;

import android.content.Context;

public class AgentConfig {
    private static final AgentConfig instance = new AgentConfig();
    /**
     * This stays false until NBSAgent.start sets it, after the context and thread probe are in
     * place.
     */
    private volatile boolean enabled;
    private volatile Context context;
    /**
     * Events whose root lasts fewer milliseconds than this are dropped.
     */
    private volatile long eventMinDuration;

    public static AgentConfig getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public long getEventMinDuration() {
        return eventMinDuration;
    }

    public void setEventMinDuration(long eventMinDuration) {
        this.eventMinDuration = eventMinDuration;
    }
}
