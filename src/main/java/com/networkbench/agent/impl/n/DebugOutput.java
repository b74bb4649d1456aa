/*
 * Sends a debug-level message through the shared agent logger.
 */
package com.networkbench.agent.impl.n;

import com.networkbench.agent.impl.f.AgentLogFactory;

public class DebugOutput {
    public static void print(String message) {
        AgentLogFactory.getLogger().debug(message);
    }
}
