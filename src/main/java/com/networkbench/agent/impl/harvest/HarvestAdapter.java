/*
 * Listener base with empty callbacks for the step before a harvest and for a failed send, so
 * subclasses override only the steps they need.
 */
package com.networkbench.agent.impl.harvest;

/**
 * Base class for what wants to hear of the harvest's steps; each step does nothing by default.
 */
public class HarvestAdapter {
    public void onHarvestBefore() {
    }

    public void onHarvestSendFailed() {
    }
}
