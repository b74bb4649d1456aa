/*
 * Reports on the calling thread for trace nodes: whether it is the UI thread, its id and its name.
 */
package com.networkbench.agent.impl.api.v2;

public interface ISystemTrace {
    boolean isUIThread();

    long getCurrentThreadId();

    String getCurrentThreadName();
}
