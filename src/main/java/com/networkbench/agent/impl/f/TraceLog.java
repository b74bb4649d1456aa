/*
 * Static shortcuts that send info and error messages through the shared agent logger.
 */
package com.networkbench.agent.impl.f;

public class TraceLog {
    public static void info(String message) {
        AgentLogFactory.getLogger().info(message);
    }

    public static void error(String message) {
        AgentLogFactory.getLogger().error(message);
    }
}
