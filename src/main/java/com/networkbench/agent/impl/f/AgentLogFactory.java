/*
 * Hands out the one shared AgentLogger, which is created when the class loads.
 */
package com.networkbench.agent.impl.f;

public class AgentLogFactory {
    private static final AgentLogger logger = new AgentLogger();

    public static AgentLogger getLogger() {
        return logger;
    }
}
