/*
 * Static, process-wide store of finished event traces and user actions, plus the UI-tracing switch
 * and the name of the current activity. Producers append under each list's own lock.
 * takeEventTraces and takeActions copy and clear under that same lock, so every item is returned
 * by exactly one take and none slips in between the copy and the clear. Items stay here until they
 * are taken.
 */
package com.networkbench.agent.impl.harvest;

import com.networkbench.agent.impl.e.a.EventTraceRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds, in memory, what the agent collects until it is taken. Nothing here sends it anywhere.
 */
public class Harvest {
    /**
     * This field is volatile and is read or written without any lock.
     */
    public static volatile String currentActivityName;
    private static volatile boolean uiEnabled = true;
    /**
     * These are plain ArrayLists; every access synchronizes on the list itself.
     */
    private static final List<EventTraceRecorder> eventTraces = new ArrayList<EventTraceRecorder>();
    private static final List<Action> actions = new ArrayList<Action>();

    public static boolean isUI_enabled() {
        return uiEnabled;
    }

    public static void setUI_enabled(boolean enabled) {
        uiEnabled = enabled;
    }

    public static void addEventTraceV2(EventTraceRecorder eventTrace) {
        synchronized (eventTraces) {
            eventTraces.add(eventTrace);
        }
    }

    public static void addActionAndInteraction(String action, String description, String viewInfo) {
        synchronized (actions) {
            actions.add(new Action(action, description, viewInfo));
        }
    }

    /**
     * Returns the event traces handed in so far and forgets them.
     */
    public static List<EventTraceRecorder> takeEventTraces() {
        synchronized (eventTraces) {
            // The caller receives its own copy, and an empty store gives an empty list, never
            // null.
            List<EventTraceRecorder> taken = new ArrayList<EventTraceRecorder>(eventTraces);
            eventTraces.clear();
            return taken;
        }
    }

    /**
     * Returns the user actions recorded so far and forgets them.
     */
    public static List<Action> takeActions() {
        synchronized (actions) {
            List<Action> taken = new ArrayList<Action>(actions);
            actions.clear();
            return taken;
        }
    }

    /**
     * One recorded user action: its kind, a human-readable description and view info; all three
     * are fixed at construction.
     */
    public static class Action {
        public final String action;
        public final String description;
        public final String viewInfo;

        Action(String action, String description, String viewInfo) {
            this.action = action;
            this.description = description;
            this.viewInfo = viewInfo;
        }
    }
}
