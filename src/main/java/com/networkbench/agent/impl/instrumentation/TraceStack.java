package com.networkbench.agent.impl.instrumentation;

import java.util.Stack;

/**
 * The per-thread stack of open trace nodes, with the root at the bottom.
 */
public class TraceStack<T> extends Stack<T> {
}
