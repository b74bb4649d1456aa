/*
 * Collects one event trace. Nodes are registered with addTrace while the trace is open, and
 * storeTrace marks registered nodes as completed. finish stamps the root's exit time and refuses
 * further registrations. asJsonArray then renders the tree from the root down. Only nodes that
 * were registered and then stored appear in the JSON.
 */
package com.networkbench.agent.impl.e.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Records one event trace: its root, the nodes opened under it and those of them that completed.
 */
public class EventTraceRecorder {
    public final TraceNode rootTrace;
    /**
     * TraceNode overrides neither equals nor hashCode, so both sets compare nodes by identity.
     */
    private final Set<TraceNode> traces = new HashSet<TraceNode>();
    private final Set<TraceNode> completedTraces = new HashSet<TraceNode>();
    private boolean finished;

    public EventTraceRecorder(TraceNode rootTrace) {
        this.rootTrace = rootTrace;
    }

    public void addTrace(TraceNode node) {
        if (finished) {
            // Only registration is closed by finish; storeTrace still marks nodes that were
            // registered earlier.
            throw new IllegalStateException("event trace already finished");
        }

        traces.add(node);
    }

    public void storeTrace(TraceNode node) {
        // A node never registered here is ignored, so a completion meant for another trace does
        // not join this one.
        if (traces.contains(node)) {
            completedTraces.add(node);
        }
    }

    public void finish() {
        rootTrace.exitTimestamp = System.currentTimeMillis();
        finished = true;
    }

    /**
     * The root and its completed nodes, each nested in its parent's "children"; null when it
     * cannot be built.
     */
    public JSONArray asJsonArray() {
        try {
            // The root is always written, whether or not it was stored.
            return new JSONArray().put(toJson(rootTrace));
        } catch (JSONException e) {
            // Callers get null here instead of an exception and must check for it.
            return null;
        }
    }

    private JSONObject toJson(TraceNode node) throws JSONException {
        JSONArray children = new JSONArray();
        // Children are written in the order they were added. A child that was not completed is
        // left out together with its whole subtree, even if some of its own children completed.
        for (TraceNode child : node.children) {
            if (completedTraces.contains(child)) {
                children.put(toJson(child));
            }
        }

        // With org.json, putting a null value removes the key, so a node without params has no
        // "params" entry at all.
        return new JSONObject()
                .put("name", node.displayName)
                .put("metricName", node.metricName)
                .put("entryTimestamp", node.entryTimestamp)
                .put("exitTimestamp", node.exitTimestamp)
                .put("threadId", node.threadId)
                .put("threadName", node.threadName)
                .put("params", node.params == null ? null : new JSONObject(node.params))
                .put("children", children);
    }
}
