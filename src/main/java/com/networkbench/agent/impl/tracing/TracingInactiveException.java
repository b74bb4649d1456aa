/*
 * Checked exception that TraceNode.complete throws when the node has no engine or was already
 * completed.
 */
package com.networkbench.agent.impl.tracing;

public class TracingInactiveException extends Exception {
}
