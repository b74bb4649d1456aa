/*
 * Records user-interaction and activity-lifecycle events as trees of TraceNode timings and hands
 * finished ones to Harvest. An enter hook (click, item, page, menu, lifecycle) starts an event by
 * building a root node with its own engine and recorder. enterMethod and processEnterCustom then
 * add child nodes under whichever node is current, and exitMethod or processExitCustom close them,
 * adding each child's duration to its parent's childTime. Each thread keeps its own current node
 * and stack of open nodes in two ThreadLocals, so an event started on one thread is invisible to
 * the others. endEventTrace clears that thread state, then submits the root's recorder only when
 * the root name contains the exit suffix, the recorder yields JSON and the duration reaches the
 * configured minimum.
 */
package com.networkbench.agent.impl.instrumentation;

import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.api.v2.ISystemTrace;
import com.networkbench.agent.impl.e.a.EventTraceRecorder;
import com.networkbench.agent.impl.e.a.TraceNode;
import com.networkbench.agent.impl.f.AgentLogFactory;
import com.networkbench.agent.impl.f.AgentLogger;
import com.networkbench.agent.impl.f.TraceLog;
import com.networkbench.agent.impl.harvest.Harvest;
import com.networkbench.agent.impl.harvest.HarvestAdapter;
import com.networkbench.agent.impl.n.AgentConfig;
import com.networkbench.agent.impl.n.DebugOutput;
import com.networkbench.agent.impl.tracing.TracingInactiveException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class NBSEventTraceEngine extends HarvestAdapter {
    private static final AgentLogger log = AgentLogFactory.getLogger();
    /**
     * Node that new children attach to on this thread; normally the top of the thread's stack, and
     * the way every static lookup reaches the event's engine.
     */
    private static ThreadLocal<TraceNode> threadLocalTrace = new ThreadLocal<>();
    /**
     * Open nodes on this thread, root at the bottom. While no stack has been set on a thread,
     * pushTraceContext pushes nothing and does not change the current node.
     */
    private static ThreadLocal<TraceStack<TraceNode>> threadLocalTraceStack = new ThreadLocal<>();
    /**
     * Recorder for one event; its rootTrace is the node this engine was built for, and
     * registerNewTrace adds children to it.
     */
    private EventTraceRecorder eventTrace;
    /**
     * Type descriptor in JVM internal form for the Trace class.
     */
    public static final String NBS_TRACE_TYPE = "Lcom/networkbench/agent/impl/tracing/Trace;";
    /**
     * Exit suffixes passed to endEventTrace; each must be a substring of a root displayName such
     * as "MainActivity#Clicked" for the event to be submitted.
     */
    public static final String Clicked = "#Clicked";
    public static final String ItemClicked = "#ItemClicked";
    public static final String ItemSelected = "#ItemSelected";
    public static final String MenuItemClick = "#MenuItemClick";
    public static final String OptionsItemSelected = "#OptionsItemSelected";
    public static final String PageSelected = "#PageSelected";
    /**
     * Names of lifecycle child nodes; registerNewTrace turns onCreate into the metric
     * "MobileView/Activity/onCreate".
     */
    public static final String ONCREATE = "onCreate";
    public static final String ONSTART = "onStart";
    public static final String ONRESUME = "onResume";
    /**
     * Suffix for lifecycle roots, e.g. "MainActivity#LifeCycle"; onCreateEvent and
     * onPostResumeEvent must build the same string for the event to be kept.
     */
    public static final String LIFECYCLE = "#LifeCycle";
    private static final String TOUCH_ON = "Touch on ";
    private static final String RESOURCE_ID = "Resource Id: ";
    private static final String INITIATE = "Initiate ";
    /**
     * Supplies UI-thread checks and thread identity; while null, enterMethod, exitMethod and the
     * custom API entry points return without recording.
     */
    private static ISystemTrace systemTrace;
    /**
     * Used only to build synthetic views for menu items; while null, menu hooks pass no view and
     * the description falls back to "Initiate " plus the type.
     */
    private static Context appContext;
    /**
     * Cached reflective getTitle for menu objects that are not MenuItem; it is static, so all
     * threads share it, and it is replaced when an object of another class arrives.
     */
    private static Method getTitleMethod;

    public static void setSystemTrace(ISystemTrace systemTrace) {
        NBSEventTraceEngine.systemTrace = systemTrace;
    }

    public static void setAppContext(Context appContext) {
        NBSEventTraceEngine.appContext = appContext;
    }

    /**
     * Each engine owns one event; startEventTrace and processEnterCustom link the root back to it
     * through rootTrace.engine so later lookups can reach the recorder from the current node.
     */
    protected NBSEventTraceEngine(TraceNode rootTrace) {
        this.eventTrace = new EventTraceRecorder(rootTrace);
    }

    public static void startEventTrace(String eventName, NBSEventTraceEngine.ListenerActionType actionType) {
        startEventTrace(eventName, actionType, null);
    }

    /**
     * Starts a fresh event on the calling thread, discarding any current node and open stack
     * without submitting them. The root is pushed so it becomes both the stack bottom and the
     * current node. eventTraceIdText carries the view description from onUserAction. Unlike
     * endEventTrace, this does not check whether the agent is enabled. On any failure both thread
     * locals are removed so no half-built event stays attached.
     */
    public static void startEventTrace(String eventName, NBSEventTraceEngine.ListenerActionType actionType, String eventTraceIdText) {
        try {
            TraceNode rootTrace = new TraceNode();
            rootTrace.displayName = eventName;
            // e.g. "MainActivity#Clicked" gives "MobileView/OpEvent/MainActivity#Clicked".
            rootTrace.metricName = "MobileView/OpEvent/" + eventName;
            rootTrace.entryTimestamp = System.currentTimeMillis();
            rootTrace.actionOrder = actionType.order;
            rootTrace.activityName = Harvest.currentActivityName;
            rootTrace.eventTraceIdText = eventTraceIdText;
            rootTrace.traceName = eventName;
            threadLocalTrace.remove();
            threadLocalTraceStack.set(new TraceStack<>());
            NBSEventTraceEngine engine = new NBSEventTraceEngine(rootTrace);
            rootTrace.engine = engine;
            pushTraceContext(rootTrace);
        } catch (Throwable e) {
            log.info("eventV2: Caught error while initializing Tracer, shutting it down", e);
            threadLocalTrace.remove();
            threadLocalTraceStack.remove();
        }

    }

    /**
     * Closes the event on the calling thread and submits its recorder to Harvest. The match uses
     * contains, so the suffix "#Clicked" ends the root "MainActivity#Clicked".
     */
    public static void endEventTrace(String eventName) {
        try {
            if (AgentConfig.getInstance().isEnabled()) {
                if (!Harvest.isUI_enabled()) {
                    return;
                }

                NBSEventTraceEngine engine = null;

                try {
                    // With no current node there is nothing to end, and the thread state is left
                    // as it is.
                    if (null == getCurrentTrace()) {
                        return;
                    }

                    engine = getCurrentTrace().engine;
                } catch (Throwable e) {
                }

                // Cleared here, before any check below can return, so a mismatched name discards
                // the open event instead of leaving it running, and later hooks on this thread
                // start from an empty stack.
                threadLocalTrace.remove();
                threadLocalTraceStack.get().clear();
                if (engine == null) {
                    return;
                }

                if (!engine.eventTrace.rootTrace.displayName.contains(eventName)) {
                    return;
                }

                // finish must run before asJsonArray and the duration check read the recorder.
                engine.eventTrace.finish();
                if (engine.eventTrace.asJsonArray() == null) {
                    log.info("eventV2: jsonArray == null");
                    return;
                }

                // events shorter than the configured minimum are dropped
                long duration = engine.eventTrace.rootTrace.duration();
                // Equal durations pass: with a minimum of 100, a root lasting exactly 100 is
                // submitted.
                if (duration < AgentConfig.getInstance().getEventMinDuration()) {
                    return;
                }

                Harvest.addEventTraceV2(engine.eventTrace);
            }

        } catch (Exception e) {
            log.error("endEventTrace has an error :" + e);
        }
    }

    /**
     * Reaches the engine through the thread's current node, so it is null before an event starts
     * on this thread and after the current node is removed.
     */
    public static NBSEventTraceEngine getCurrentAvaliableEngine() {
        if (threadLocalTrace != null) {
            return threadLocalTrace.get() == null ? null : threadLocalTrace.get().engine;
        } else {
            return null;
        }
    }

    /**
     * Off the UI thread it returns the root's scope, otherwise the root's metricName; null when no
     * engine is reachable or a lookup throws. enterMethod and processEnterCustom call this after
     * pushing the child, so the child's parentScope is a root field, not the direct parent's.
     */
    public static String getCurrentScope() {
        try {
            NBSEventTraceEngine engine = getCurrentAvaliableEngine();
            if (null == engine) {
                return null;
            } else if (systemTrace != null && !systemTrace.isUIThread()) {
                return engine.eventTrace.rootTrace.scope;
            } else {
                return engine.eventTrace.rootTrace.metricName;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reconciles the thread's current node with its stack. With no current node it starts a new
     * stack seeded with rootTrace. With a current node and a null argument it re-points current at
     * the stack top, or at null on an empty stack. With both non-null nothing changes. enterMethod
     * calls this only after finding an engine, which needs a current node, so there only the last
     * two cases apply.
     */
    private static void loadTraceContext(TraceNode rootTrace) {
        TraceNode currentTrace = rootTrace;
        if (threadLocalTrace.get() == null) {
            threadLocalTrace.set(rootTrace);
            threadLocalTraceStack.set(new TraceStack<>());
            if (currentTrace == null) {
                return;
            }

            threadLocalTraceStack.get().push(rootTrace);
        } else if (currentTrace == null) {
            if (threadLocalTraceStack.get().isEmpty()) {
                threadLocalTrace.set(null);
            } else {
                currentTrace = threadLocalTraceStack.get().peek();
                threadLocalTrace.set(currentTrace);
            }
        }

    }

    public static void enterMethod(String className) {
        enterMethod(null, className, null);
    }

    /**
     * Returns null for null or empty text and cuts longer text to its first 50 characters, e.g. a
     * 72-character label keeps characters 0 to 49.
     */
    private static String charSeqToStr(CharSequence charSequence) {
        int maxLen = 50;
        String ret = null;
        if (charSequence != null && charSequence.length() > 0) {
            ret = charSequence.toString();
            if (ret.length() > maxLen) {
                ret = ret.substring(0, maxLen);
            }
        }

        return ret;
    }

    /**
     * Only a LinearLayout is searched, and only its direct children in index order; the first
     * child with a content description or TextView text wins. Nested layouts are not descended
     * into.
     */
    public static String guessViewDesc(View view) {
        String ret = null;
        if (view == null) {
            return null;
        } else if (!(view instanceof LinearLayout)) {
            return null;
        } else {
            LinearLayout linearLayout = (LinearLayout) view;

            for (int i = 0; i < linearLayout.getChildCount(); ++i) {
                View child = linearLayout.getChildAt(i);
                ret = getViewDesc(child);
                if (ret != null) {
                    break;
                }
            }

            return ret;
        }
    }

    /**
     * Content description takes priority over TextView text, so a button with both reports its
     * description.
     */
    private static String getViewDesc(View view) {
        String ret = null;
        if (view == null) {
            return null;
        } else {
            ret = charSeqToStr(view.getContentDescription());
            if (ret == null && view instanceof TextView) {
                TextView textView = (TextView) view;
                ret = charSeqToStr(textView.getText());
            }

            return ret;
        }
    }

    public static void enterMethod(String className, ArrayList<String> argumentList) {
        enterMethod(null, className, argumentList);
    }

    /**
     * The owner's short class name becomes the event name prefix in onUserAction; a null owner
     * falls back to the current activity name.
     */
    public static void onClickEventEnter(View view, Object owner) {
        try {
            String ownerName = getShortClassName(owner);
            onUserAction(NBSEventTraceEngine.ListenerActionType.Clicked, view, true, ownerName);
        } catch (Exception e) {
            TraceLog.error("NBSActionInstrumentation   onClickEventEnter()  has an error : " + e);
        }

    }

    /**
     * Must follow onClickEventEnter on the same thread; endEventTrace then matches the root by the
     * "#Clicked" suffix.
     */
    public static void onClickEventExit() {
        try {
            log.info("eventV2: onClickEventExit");
            endEventTrace(Clicked);
        } catch (Exception e) {
            TraceLog.error("NBSActionInstrumentation   onClickEventExit()  has an error : " + e);
        }

    }

    public static void onItemClickEnter(View view, int position, Object owner) {
        try {
            String ownerName = getShortClassName(owner);
            onUserAction(NBSEventTraceEngine.ListenerActionType.ItemClicked, view, true, ownerName);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onItemClickExit() {
        try {
            endEventTrace(ItemClicked);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    /**
     * The view and position are not used; ending depends only on the suffix matching the root
     * started by onItemClickEnter.
     */
    public static void onItemClickExit(View view, int position) {
        try {
            endEventTrace(ItemClicked);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onItemSelectedEnter(View view, int position, Object owner) {
        try {
            String ownerName = getShortClassName(owner);
            onUserAction(NBSEventTraceEngine.ListenerActionType.ItemSelected, view, true, ownerName);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onItemSelectedExit() {
        try {
            endEventTrace(ItemSelected);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onItemSelectedExit(View view, int position) {
        try {
            endEventTrace(ItemSelected);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    /**
     * A page change has no view, so viewInfo is null and the description takes the "Initiate "
     * form.
     */
    public static void onPageSelectedEnter(int position, Object owner) {
        try {
            String ownerName = getShortClassName(owner);
            onUserAction(NBSEventTraceEngine.ListenerActionType.PageSelected, null, true, ownerName);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onPageSelectedExit() {
        try {
            endEventTrace(PageSelected);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onPageSelectedExit(int position) {
        try {
            endEventTrace(PageSelected);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    /**
     * Turns a menu item into a View whose content description is the title, so onUserAction's
     * normal view description path can be reused. Returns null without appContext, for a null
     * item, when the title is null, or when getTitle is missing or fails, since that exception is
     * swallowed.
     */
    private static View getView(Object menuItem) {
        if (menuItem != null && appContext != null) {
            String title = null;
            // For a MenuItem, toString is used as the title.
            if (menuItem instanceof MenuItem) {
                title = menuItem.toString();
            } else {
                try {
                    if (getTitleMethod == null || !getTitleMethod.getDeclaringClass().isInstance(menuItem)) {
                        // Resolved from the class of the object passed in and reused while later
                        // objects share the method's declaring class.
                        getTitleMethod = menuItem.getClass().getMethod("getTitle");
                    }

                    if (getTitleMethod == null) {
                        return null;
                    }

                    // A getTitle that returns a non-CharSequence throws ClassCastException here,
                    // which the catch below turns into a null title.
                    CharSequence titleChar = (CharSequence) getTitleMethod.invoke(menuItem);
                    if (titleChar != null) {
                        title = titleChar.toString();
                    }
                } catch (Exception e) {
                }
            }

            if (title == null) {
                return null;
            } else {
                // synthetic view that only carries the menu title as its description
                View view = new View(appContext);
                view.setContentDescription(title);
                return view;
            }
        } else {
            return null;
        }
    }

    /**
     * A null result from getView makes onUserAction use the "Initiate MenuItemClick" description.
     */
    public static void onMenuItemClickEnter(Object menuItem, Object owner) {
        try {
            String ownerName = getShortClassName(owner);
            onUserAction(NBSEventTraceEngine.ListenerActionType.MenuItemClick, getView(menuItem), true, ownerName);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onMenuItemClickExit() {
        try {
            endEventTrace(MenuItemClick);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onMenuItemClickExit(Object menuItem) {
        try {
            endEventTrace(MenuItemClick);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onOptionsItemSelectedEnter(Object menuItem, Object owner) {
        try {
            String ownerName = getShortClassName(owner);
            onUserAction(NBSEventTraceEngine.ListenerActionType.OptionsItemSelected, getView(menuItem), true, ownerName);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onOptionsItemSelectedExit() {
        try {
            endEventTrace(OptionsItemSelected);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    public static void onOptionsItemSelectedExit(Object menuItem) {
        try {
            endEventTrace(OptionsItemSelected);
        } catch (Exception e) {
            log.debug("onItemCLickExit:" + e);
        }

    }

    /**
     * Routes a custom API entry by thread: the UI thread nests under the open event through
     * enterMethod, other threads use processEnterCustom, which can open a root itself. Nothing
     * happens while systemTrace is null.
     */
    public static void enterMethodCustom(TraceNode rootTrace, String className, ArrayList<String> argumentList) {
        if (systemTrace != null) {
            if (systemTrace.isUIThread()) {
                enterMethod(rootTrace, className, argumentList);
            } else {
                processEnterCustom(className, argumentList);
            }

        }
    }

    /**
     * Opens a custom node on a non-UI thread. With no current node, the node becomes a new root
     * with its own engine and a fresh stack; its metricName is the bare className and its activity
     * name is empty. With a current node it is added as a child of the stack top, unless the stack
     * is empty, in which case current is cleared and nothing is recorded.
     */
    public static void processEnterCustom(String className, ArrayList<String> argumentList) {
        try {
            TraceNode activeChildNode;
            if (threadLocalTrace.get() == null) {
                threadLocalTrace.remove();
                threadLocalTraceStack.set(new TraceStack<>());
                TraceNode rootNode = new TraceNode();
                rootNode.displayName = className;
                rootNode.metricName = className;
                rootNode.entryTimestamp = System.currentTimeMillis();
                rootNode.actionOrder = NBSEventTraceEngine.ListenerActionType.CustomAction.order;
                rootNode.activityName = "";
                rootNode.eventTraceIdText = "";
                rootNode.traceName = className;
                NBSEventTraceEngine engine = new NBSEventTraceEngine(rootNode);
                rootNode.engine = engine;
                activeChildNode = rootNode;
            } else {
                if (threadLocalTraceStack.get().isEmpty()) {
                    threadLocalTrace.set(null);
                    return;
                }

                TraceNode activeNode = threadLocalTraceStack.get().peek();
                // Re-points current at the stack top so registerNewTrace parents the child there.
                threadLocalTrace.set(activeNode);
                activeChildNode = registerNewTrace(className);
            }

            if (null == activeChildNode) {
                return;
            }

            pushTraceContext(activeChildNode);
            activeChildNode.parentScope = getCurrentScope();
            activeChildNode.addAnnotationParams(argumentList);
            // The timestamp is set again last so the setup above is not counted in the node's
            // duration.
            activeChildNode.entryTimestamp = System.currentTimeMillis();
        } catch (Throwable e) {
            // Any failure drops this thread's state entirely; the next call starts a new root.
            threadLocalTrace.remove();
            threadLocalTraceStack.remove();
            e.printStackTrace();
        }

    }

    /**
     * Closes the current custom node off the UI thread. If the stack holds one node, the name of
     * that node's engine root is passed to endEventTrace, so the suffix check passes and the whole
     * event ends. Otherwise the node is completed and popped, and its duration is added to the new
     * top's childTime.
     */
    public static void processExitCustom(String className) {
        try {
            TraceNode activeTrace = threadLocalTrace.get();
            if (activeTrace == null) {
                return;
            }

            activeTrace.exitTimestamp = System.currentTimeMillis();
            // Thread identity is filled only while threadId is still zero, from systemTrace.
            if (activeTrace.threadId == 0L && systemTrace != null) {
                activeTrace.threadId = systemTrace.getCurrentThreadId();
                activeTrace.threadName = systemTrace.getCurrentThreadName();
            }

            if (threadLocalTraceStack.get().size() == 1) {
                NBSEventTraceEngine traceEngine = threadLocalTraceStack.get().peek().engine;
                String rootName = traceEngine.eventTrace.rootTrace.displayName;
                endEventTrace(rootName);
            } else {
                try {
                    activeTrace.complete();
                } catch (TracingInactiveException e) {
                    threadLocalTrace.remove();
                    threadLocalTraceStack.remove();
                    return;
                }

                threadLocalTraceStack.get().pop();
                if (!threadLocalTraceStack.get().empty()) {
                    TraceNode lastTraceOnStack = threadLocalTraceStack.get().peek();
                    threadLocalTrace.set(lastTraceOnStack);
                    lastTraceOnStack.childTime += activeTrace.duration();
                }

            }
        } catch (Throwable e) {
            log.info("eventV2: Caught error while calling exitMethod()", e);
        }

    }

    /**
     * Exit point for custom API traces. Only a current node whose name starts with "<_TY_C_API>"
     * is handled; any other current node is left untouched. A prefixed node whose name differs
     * from className is popped without completion or timing and current moves to the new top, so
     * each mismatched exit unwinds one level.
     */
    public static void exitMethodCustom(String className) {
        try {
            if (!AgentConfig.getInstance().isEnabled()) {
                return;
            }

            if (!Harvest.isUI_enabled()) {
                return;
            }

            if (systemTrace == null) {
                return;
            }

            TraceNode activeTrace = threadLocalTrace.get();
            if (activeTrace == null) {
                log.error("exitMethodCustom: threadLocalTrace is null");
                return;
            }

            if (!activeTrace.displayName.startsWith("<_TY_C_API>")) {
                return;
            }

            // e.g. a current "<_TY_C_API>load" with className "<_TY_C_API>save" pops load
            // unrecorded.
            if (!activeTrace.displayName.equals(className)) {
                threadLocalTraceStack.get().pop();
                TraceNode lastTraceOnStack;
                if (threadLocalTraceStack.get().empty()) {
                    lastTraceOnStack = null;
                    threadLocalTrace.set(lastTraceOnStack);
                    return;
                } else {
                    lastTraceOnStack = threadLocalTraceStack.get().peek();
                    threadLocalTrace.set(lastTraceOnStack);
                    return;
                }
            }

            // Passing true lets exitMethod complete a prefixed node instead of discarding it.
            if (systemTrace.isUIThread()) {
                exitMethod(true);
            } else {
                processExitCustom(className);
            }
        } catch (Exception e) {
            log.error("exitMethodCustom: threadLocalTrace is null");
        }

    }

    /**
     * Adds a timed child under the open event, on the UI thread only. It does nothing unless the
     * agent and UI collection are enabled, systemTrace is set and an event is already open on this
     * thread, so enter hooks outside an event are ignored. The child is registered with the
     * recorder, added to its parent, pushed and made current before its entry time is set.
     * TracingInactiveException is logged at debug level; other errors are logged and swallowed.
     */
    public static void enterMethod(TraceNode activeRootTrace, String className, ArrayList<String> argumentList) {
        if (AgentConfig.getInstance().isEnabled()) {
            if (!Harvest.isUI_enabled()) {
                return;
            }

            try {
                if (systemTrace == null) {
                    return;
                }

                if (!systemTrace.isUIThread()) {
                    return;
                }

                NBSEventTraceEngine engine = getCurrentAvaliableEngine();
                if (null == engine) {
                    return;
                }

                // A non-null activeRootTrace has no effect here, since a current node already
                // exists.
                loadTraceContext(activeRootTrace);
                TraceNode activeChildNode = registerNewTrace(className);
                pushTraceContext(activeChildNode);
                activeChildNode.parentScope = getCurrentScope();
                activeChildNode.addAnnotationParams(argumentList);
                activeChildNode.entryTimestamp = System.currentTimeMillis();
                return;
            } catch (TracingInactiveException e) {
                log.debug("eventV2: tracing inactive!");
                return;
            } catch (Throwable e) {
                log.info("eventV2: Caught error while calling enterMethod()", e);
                return;
            }
        }

    }

    /**
     * Records the new node in the engine's recorder before linking it to the current node through
     * myUUID and the parent's child list; if the recorder rejects it, the parent is left unchanged
     * and TracingInactiveException is thrown. Returns null when no event is open.
     */
    private static TraceNode registerNewTrace(String className) throws TracingInactiveException {
        NBSEventTraceEngine engine = getCurrentAvaliableEngine();
        if (null == engine) {
            return null;
        } else if (getCurrentTrace() == null) {
            return null;
        } else {
            TraceNode parentTrace = getCurrentTrace();
            log.info("eventV2: parentTrace:" + parentTrace.displayName);
            TraceNode activeChildNode = new TraceNode(className, parentTrace.myUUID, engine);
            activeChildNode.metricName = formatActivityMetricName(className);

            try {
                engine.eventTrace.addTrace(activeChildNode);
            } catch (Exception e) {
                throw new TracingInactiveException();
            }

            parentTrace.addChild(activeChildNode);
            return activeChildNode;
        }
    }

    /**
     * e.g. "onResume" gives "MobileView/Activity/onResume"; registerNewTrace uses this for every
     * child it creates.
     */
    public static String formatActivityMetricName(String activityName) {
        return "MobileView/Activity/" + activityName;
    }

    /**
     * e.g. "MainActivity" gives "MobileView/Background/MainActivity".
     */
    public static String formatActivityBackgroundMetricName(String activityName) {
        return "MobileView/Background/" + activityName;
    }

    /**
     * Closes the current node on the UI thread: stamps exit time and thread identity, completes
     * it, pops it and adds its duration to the new top's childTime. Closing the last node leaves
     * current null but submits nothing; submission is done by endEventTrace. Off the UI thread, or
     * without a current node, it does nothing.
     */
    public static void exitMethod(boolean isCustomApi) {
        TraceLog.info("exit Method eventV2: exitMethod");

        try {
            if (systemTrace == null) {
                return;
            }

            if (!systemTrace.isUIThread()) {
                return;
            }

            TraceNode activeTrace = threadLocalTrace.get();
            if (activeTrace == null) {
                log.error("eventV2: threadLocalTrace is null");
                return;
            }

            // custom API traces are only closed through exitMethodCustom
            if (!isCustomApi && activeTrace.displayName.startsWith("<_TY_C_API>")) {
                // The node is popped without completion, so its time is not added to its parent.
                threadLocalTraceStack.get().pop();
                TraceNode lastTraceOnStack;
                if (threadLocalTraceStack.get().empty()) {
                    lastTraceOnStack = null;
                    threadLocalTrace.set(lastTraceOnStack);
                    return;
                } else {
                    lastTraceOnStack = threadLocalTraceStack.get().peek();
                    threadLocalTrace.set(lastTraceOnStack);
                    return;
                }
            }

            activeTrace.exitTimestamp = System.currentTimeMillis();
            if (activeTrace.threadId == 0L && systemTrace != null) {
                activeTrace.threadId = systemTrace.getCurrentThreadId();
                activeTrace.threadName = systemTrace.getCurrentThreadName();
            }

            String traceInformation = activeTrace.toString();
            TraceLog.info("NBSEventTraceEngine exitMethod : add trace " + traceInformation);

            try {
                activeTrace.complete();
            } catch (TracingInactiveException e) {
                // A completion failure drops the thread's whole state.
                threadLocalTrace.remove();
                threadLocalTraceStack.remove();
                return;
            }

            threadLocalTraceStack.get().pop();
            TraceNode lastTraceOnStack;
            if (threadLocalTraceStack.get().empty()) {
                lastTraceOnStack = null;
                threadLocalTrace.set(lastTraceOnStack);
            } else {
                lastTraceOnStack = threadLocalTraceStack.get().peek();
                threadLocalTrace.set(lastTraceOnStack);
                // e.g. a 40 ms child raises its parent's childTime by 40.
                lastTraceOnStack.childTime += activeTrace.duration();
            }

        } catch (Throwable e) {
            log.info("eventV2: Caught error while calling exitMethod()", e);
        }
    }

    /**
     * Pushes the node unless it is already on top, so re-pushing the current node does not
     * duplicate it.
     */
    private static void pushTraceContext(TraceNode activeNode) {
        if (activeNode == null) {
            return;
        }

        TraceStack<TraceNode> traceStack = threadLocalTraceStack.get();
        if (null == traceStack) {
            return;
        } else {
            if (traceStack.empty()) {
                traceStack.push(activeNode);
            } else if (traceStack.peek() != activeNode) {
                traceStack.push(activeNode);
            }

            threadLocalTrace.set(activeNode);
        }
    }

    /**
     * Falls back to the root of the current engine, but that lookup also starts from the current
     * node, so a null current node yields null.
     */
    public static TraceNode getCurrentTrace() throws TracingInactiveException {
        TraceNode current = threadLocalTrace.get();
        return current != null ? current : getRootTrace();
    }

    public static Map<String, Object> getCurrentTraceParams() throws TracingInactiveException {
        return getCurrentTrace() == null ? null : getCurrentTrace().params();
    }

    /**
     * Null values are ignored, so a param cannot be cleared through this method.
     */
    public static void setCurrentTraceParam(String paramName, Object value) {
        try {
            if (getCurrentTrace() == null) {
                return;
            }

            if (value != null) {
                getCurrentTrace().params().put(paramName, value);
            }
        } catch (TracingInactiveException e) {
        }

    }

    /**
     * Renaming a root changes what endEventTrace's suffix match and exitMethodCustom's prefix and
     * name checks see.
     */
    public static void setCurrentDisplayName(String displayName) {
        try {
            if (getCurrentTrace() == null) {
                return;
            }

            getCurrentTrace().displayName = displayName;
        } catch (TracingInactiveException e) {
        }

    }

    /**
     * Adds a completed node to this engine's recorder; recorder errors are logged, not thrown.
     */
    public void storeCompletedTrace(TraceNode completedTrace) {
        DebugOutput.print(completedTrace.toString());

        try {
            if (completedTrace == null) {
                return;
            }

            this.eventTrace.storeTrace(completedTrace);
        } catch (Throwable e) {
            log.info("eventV2: Caught error while calling storeCompletedTrace()", e);
        }

    }

    /**
     * A NullPointerException while reading the root is reported as TracingInactiveException.
     */
    public static TraceNode getRootTrace() throws TracingInactiveException {
        NBSEventTraceEngine engine = getCurrentAvaliableEngine();
        if (null == engine) {
            return null;
        } else {
            try {
                return engine.eventTrace.rootTrace;
            } catch (NullPointerException e) {
                throw new TracingInactiveException();
            }
        }
    }

    /**
     * No work is done before a harvest or after a failed send.
     */
    @Override
    public void onHarvestBefore() {
    }

    @Override
    public void onHarvestSendFailed() {
    }

    /**
     * The description falls back in this order: own content description or text, then the first
     * LinearLayout child's, then "Resource Id: " plus the entry name or hex id, then "Touch on "
     * plus the class simple name. Without a view it is "Initiate " plus the type, e.g. "Initiate
     * PageSelected". The event name is the owner, or the current activity, joined to the enum
     * name, e.g. "MainActivity#Clicked". This is the name the matching exit handler's suffix must
     * hit. Nothing happens when isEnter is false.
     */
    private static void onUserAction(NBSEventTraceEngine.ListenerActionType actionType, View clickTarget, boolean isEnter, String ownerName) {
        try {
            if (!AgentConfig.getInstance().isEnabled()) {
                return;
            }

            if (!Harvest.isUI_enabled()) {
                return;
            }

            if (isEnter) {
                String viewDesc = null;
                if (clickTarget != null) {
                    viewDesc = getViewDesc(clickTarget);
                    if (viewDesc == null) {
                        viewDesc = guessViewDesc(clickTarget);
                    }

                    if (viewDesc == null) {
                        String entryNameOrID = getViewEntryNameOrID(clickTarget);
                        log.info("eventV2: entryNameOrID : " + entryNameOrID);
                        if (entryNameOrID == null) {
                            viewDesc = TOUCH_ON + clickTarget.getClass().getSimpleName();
                        } else {
                            viewDesc = RESOURCE_ID + entryNameOrID;
                        }
                    }
                } else {
                    viewDesc = INITIATE + actionType.toString();
                }

                String eventName = "";
                if (ownerName == null) {
                    eventName = Harvest.currentActivityName + "#" + actionType.name();
                } else {
                    eventName = ownerName + "#" + actionType.name();
                }

                // Null when there is no view.
                String viewInfo = guessViewInformation(clickTarget);
                // The action is recorded as "on" plus the enum name, e.g. "onClicked", before
                // startEventTrace replaces any event still open on this thread.
                Harvest.addActionAndInteraction("on" + actionType.name(), viewDesc, viewInfo);
                startEventTrace(eventName, actionType, viewDesc);
            }

        } catch (Exception e) {
            log.error("onUserAction: onUserAction is error");
        }
    }

    /**
     * Builds "0x" plus the hex view id, then "#" plus the tag's text when tagged; e.g. id
     * 0x7f0a0012 with tag "buy" gives "0x7f0a0012#buy", and an unset id (View.NO_ID, -1) gives
     * "0xffffffff".
     */
    public static String guessViewInformation(View view) {
        String ret = null;
        if (view == null) {
            return null;
        } else {
            int id = view.getId();
            ret = "0x" + Integer.toHexString(id);
            Object tag = view.getTag();
            if (tag != null) {
                ret = ret + "#" + tag.toString();
            }

            return ret;
        }
    }

    /**
     * Starts the lifecycle event for an activity and opens its onCreate child. The activity name
     * is stored first so the root picks it up as activityName. startEventTrace discards any event
     * still open on this thread.
     */
    public static void onCreateEvent(String activityName) {
        try {
            Harvest.currentActivityName = activityName;
            String eventName = activityName + LIFECYCLE;
            startEventTrace(eventName, NBSEventTraceEngine.ListenerActionType.View);
            enterMethod(ONCREATE);
        } catch (Exception e) {
            log.debug("onCreateEvent error:" + e.getMessage());
        }

    }

    public static void onStartEvent(String activityName) {
        try {
            TraceLog.info("onStartEvent");
            // The onStart child nests under whatever node is current, which right after
            // onCreateEvent is the onCreate node.
            enterMethod(ONSTART);
        } catch (Exception e) {
            log.debug("onStartEvent error:" + e);
        }

    }

    /**
     * Closes the most recently entered node, then opens onResume under the node that becomes
     * current. With hooks run as onCreateEvent, onStartEvent, onPostCreateEvent, the stack goes
     * root, onCreate, onStart, then back to root, onCreate, and onResume is added beneath
     * onCreate.
     */
    public static void onPostCreateEvent(String activityName) {
        try {
            Harvest.currentActivityName = activityName;
            exitMethod(false);
            TraceLog.info("onPostCreateEvent");
            enterMethod(ONRESUME);
        } catch (Exception e) {
            log.debug("onPostCreateEvent error:" + e);
        }

    }

    /**
     * Closes the current node, then ends the lifecycle event by "activity#LifeCycle"; if the
     * activity name differs from the one passed to onCreateEvent, the event is discarded.
     */
    public static void onPostResumeEvent(String activityName) {
        try {
            NBSAppInstrumentation.activityResumeEndIns();
            exitMethod(false);
            String eventName = activityName + LIFECYCLE;
            TraceLog.info("onPostResumeEvent");
            endEventTrace(eventName);
        } catch (Exception e) {
            log.debug("onPostResumeEvent e" + e);
        }

    }

    /**
     * Strips the package from the runtime class name: "com.app.MainActivity" gives "MainActivity",
     * and "com.app.MainActivity$1" gives "MainActivity$1". A name with no dot is returned whole.
     */
    public static String getShortClassName(Object owner) {
        if (owner == null) {
            return null;
        } else {
            String ownerName = owner.getClass().getName();
            if (ownerName == null) {
                return null;
            } else {
                int idx = ownerName.lastIndexOf(".");
                return idx < 1 ? ownerName : ownerName.substring(idx + 1);
            }
        }
    }

    /**
     * Prefers the resource entry name for a positive id when the agent config has a context.
     * Without a context, or for an id of zero or below, it falls back to the hex id, e.g. -1 gives
     * "0xffffffff". An id missing from resources makes getResourceEntryName throw, so null is
     * returned and onUserAction uses the "Touch on " form.
     */
    private static String getViewEntryNameOrID(View view) {
        if (view == null) {
            return null;
        } else {
            try {
                int viewId = view.getId();
                Context ctx = AgentConfig.getInstance().getContext();
                String retName = null;
                if (ctx != null && viewId > 0) {
                    retName = ctx.getResources().getResourceEntryName(viewId);
                }

                if (!TextUtils.isEmpty(retName)) {
                    return retName;
                } else {
                    retName = Integer.toHexString(viewId);
                    return TextUtils.isEmpty(retName) ? null : "0x" + retName;
                }
            } catch (Exception e) {
                log.error("getViewEntryName() occur an error:" + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Constant names appear in event names through name(), so renaming one changes event names and
     * must be matched by the constant passed in the corresponding exit handler. order is copied
     * onto the root as actionOrder.
     */
    public static enum ListenerActionType {
        /**
         * Order given to lifecycle roots started by onCreateEvent.
         */
        View(0),
        Clicked(1),
        ItemClicked(2),
        ItemSelected(3),
        MenuItemClick(4),
        OptionsItemSelected(5),
        PageSelected(6),
        /**
         * Order given to roots opened by processEnterCustom.
         */
        CustomAction(7);

        public final int order;

        private ListenerActionType(int order) {
            this.order = order;
        }
    }
}
