/*
 * One timed node of an event trace, carrying names, thread, entry and exit times and optional
 * params. Children are linked with addChild and read by EventTraceRecorder. complete hands the
 * node to its engine exactly once. Callers set the timestamps themselves; duration is exit minus
 * entry, and childTime is where the tests expect a parent to hold its finished children's time.
 */
package com.networkbench.agent.impl.e.a;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.tracing.TracingInactiveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One timed node of an event trace: a root made by the engine, or a child opened under it.
 */
public class TraceNode {
    public String displayName;
    public String metricName;
    public String traceName;
    public String activityName;
    public String eventTraceIdText;
    public String scope;
    public String parentScope;
    public String threadName;
    public NBSEventTraceEngine engine;
    public int actionOrder;
    public long entryTimestamp;
    public long exitTimestamp;
    public long childTime;
    public long threadId;
    public final UUID myUUID = UUID.randomUUID();
    /**
     * Package-private so that EventTraceRecorder.toJson can walk the tree.
     */
    final List<TraceNode> children = new ArrayList<TraceNode>();
    /**
     * Stays null until params() or addAnnotationParams with at least one pair creates it.
     */
    Map<String, Object> params;
    private boolean completed;

    public TraceNode() {
    }

    /**
     * A child node; it is linked to its parent by the parent's addChild.
     */
    public TraceNode(String name, UUID parentUUID, NBSEventTraceEngine engine) {
        // Only the name and engine are set; the timestamps, thread and other names keep their
        // defaults until the caller fills them in.
        this.displayName = name;
        this.engine = engine;
    }

    public void addChild(TraceNode child) {
        children.add(child);
    }

    public Map<String, Object> params() {
        // The map is created lazily, so nodes without params carry none.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        return params;
    }

    /**
     * The annotation's arguments come as name, value pairs.
     */
    public void addAnnotationParams(ArrayList<String> argumentList) {
        if (argumentList == null) {
            return;
        }

        // Pairs are read two at a time, and the i + 1 < size test stops before an unpaired name.
        // For example, ["user", "42", "x"] stores only user=42. A repeated name overwrites the
        // earlier value, and an empty list adds nothing and leaves params null.
        for (int i = 0; i + 1 < argumentList.size(); i += 2) {
            params().put(argumentList.get(i), argumentList.get(i + 1));
        }
    }

    public long duration() {
        // Nothing is checked here; if exitTimestamp is still 0 while entryTimestamp is set, the
        // result is negative.
        return exitTimestamp - entryTimestamp;
    }

    /**
     * Hands the node to its engine, once.
     */
    public void complete() throws TracingInactiveException {
        // The no-argument constructor leaves engine null, so such a node always throws here. The
        // completed flag is set before the hand-off, so a second call is rejected even if the
        // first storeCompletedTrace threw.
        if (engine == null || completed) {
            throw new TracingInactiveException();
        }

        completed = true;
        engine.storeCompletedTrace(this);
    }

    @Override
    public String toString() {
        return "TraceNode{" + displayName + ", " + metricName + ", entry=" + entryTimestamp + ", exit="
                + exitTimestamp + ", childTime=" + childTime + ", thread=" + threadName + ", params=" + params + "}";
    }
}
