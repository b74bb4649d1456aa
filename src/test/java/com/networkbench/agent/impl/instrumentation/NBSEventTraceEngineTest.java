/*
 * Robolectric tests that pin down the trace engine's behaviour through what reaches Harvest: the
 * recorded actions with their descriptions and view info, and the event traces rendered to JSON
 * with names, metric names, children, params and timing. Each test first restarts the agent and
 * drains Harvest, because Harvest's lists are static and would otherwise carry items between
 * tests. Event traces are named after the listener object passed to the engine, which is why each
 * test passes itself and OWNER prefixes the expected names.
 */
package com.networkbench.agent.impl.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.e.a.EventTraceRecorder;
import com.networkbench.agent.impl.e.a.TraceNode;
import com.networkbench.agent.impl.f.AgentLogger;
import com.networkbench.agent.impl.harvest.Harvest;
import com.networkbench.agent.impl.n.AgentConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NBSEventTraceEngineTest {
    /**
     * The simple name of this class; with this instance as the listener, the expected trace names
     * start with it.
     */
    private static final String OWNER = "NBSEventTraceEngineTest";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startAgent() {
        // Sets the context and thread probe and turns the agent back on, after a test that
        // switches it off.
        NBSAgent.start(context);
        // One test turns UI tracing off; it is switched back on for the rest.
        Harvest.setUI_enabled(true);
        // One test raises this to 60000 ms; resetting it to 0 keeps the instantaneous events the
        // other tests produce.
        AgentConfig.getInstance().setEventMinDuration(0);
        // Drains leftovers so that each test's counts start at zero.
        Harvest.takeActions();
        Harvest.takeEventTraces();
    }

    private static Harvest.Action onlyAction() {
        List<Harvest.Action> actions = Harvest.takeActions();
        assertEquals(1, actions.size());
        return actions.get(0);
    }

    private static JSONObject onlyTrace() throws Exception {
        List<EventTraceRecorder> traces = Harvest.takeEventTraces();
        assertEquals(1, traces.size());
        // Taking also clears the store; the root is element 0 of the one-element array.
        return traces.get(0).asJsonArray().getJSONObject(0);
    }

    /**
     * Each event was entered twice, and closed by each of its two exit forms.
     */
    private static void assertTwoEvents(String action, String description, String traceName) throws Exception {
        List<Harvest.Action> actions = Harvest.takeActions();
        List<EventTraceRecorder> traces = Harvest.takeEventTraces();
        assertEquals(2, actions.size());
        assertEquals(2, traces.size());
        // Actions and traces come back in the order they were recorded, so both the
        // view-and-position exit and the argument-less exit must produce matching entries.
        for (int i = 0; i < 2; i++) {
            assertEquals(action, actions.get(i).action);
            assertEquals(description, actions.get(i).description);
            // The expected name is the listener's short class name followed by the event suffix,
            // e.g. OWNER + "#ItemClicked".
            assertEquals(OWNER + traceName, traces.get(i).asJsonArray().getJSONObject(0).getString("name"));
        }
    }

    private MenuItem menuItem(String title) {
        // MenuItem is an interface, so a real item is obtained by adding it to a PopupMenu's menu
        // anchored to a bare view.
        return new PopupMenu(context, new View(context)).getMenu().add(title);
    }

    private String describe(View view) throws Exception {
        // Records one click on the view and returns its description. onlyTrace is called to drain
        // the matching trace, so the next describe call again finds exactly one of each.
        NBSEventTraceEngine.onClickEventEnter(view, this);
        NBSEventTraceEngine.onClickEventExit();
        onlyTrace();
        return onlyAction().description;
    }

    @Test
    public void clickIsRecordedAndTraced() throws Exception {
        Button button = new Button(context);
        button.setText("Pay");
        button.setId(android.R.id.button1);
        button.setTag("pay");

        // The enter call opens the event and the exit call closes it; together they record one
        // action and one trace.
        NBSEventTraceEngine.onClickEventEnter(button, this);
        NBSEventTraceEngine.onClickEventExit();

        Harvest.Action action = onlyAction();
        assertEquals("onClicked", action.action);
        // The button has no content description, so its text is expected as the description.
        assertEquals("Pay", action.description);
        // The expected view info is the hexadecimal form of the view id, then '#', then the view's
        // tag.
        assertEquals("0x1020019#pay", action.viewInfo);
        JSONObject trace = onlyTrace();
        assertEquals(OWNER + "#Clicked", trace.getString("name"));
        // The metric name is the trace name under the "MobileView/OpEvent/" prefix.
        assertEquals("MobileView/OpEvent/" + OWNER + "#Clicked", trace.getString("metricName"));
    }

    @Test
    public void itemClickEndsWithEitherExit() throws Exception {
        TextView row = new TextView(context);
        row.setText("Row 3");
        NBSEventTraceEngine.onItemClickEnter(row, 3, this);
        // The first event closes with the exit that takes the view and position, the second with
        // the argument-less exit; assertTwoEvents expects both to be recorded the same way.
        NBSEventTraceEngine.onItemClickExit(row, 3);
        NBSEventTraceEngine.onItemClickEnter(row, 3, this);
        NBSEventTraceEngine.onItemClickExit();
        assertTwoEvents("onItemClicked", "Row 3", "#ItemClicked");
    }

    @Test
    public void itemSelectedEndsWithEitherExit() throws Exception {
        TextView item = new TextView(context);
        item.setText("Blue");
        NBSEventTraceEngine.onItemSelectedEnter(item, 1, this);
        NBSEventTraceEngine.onItemSelectedExit(item, 1);
        NBSEventTraceEngine.onItemSelectedEnter(item, 1, this);
        NBSEventTraceEngine.onItemSelectedExit();
        assertTwoEvents("onItemSelected", "Blue", "#ItemSelected");
    }

    @Test
    public void pageSelectedHasNoView() throws Exception {
        NBSEventTraceEngine.onPageSelectedEnter(2, this);
        NBSEventTraceEngine.onPageSelectedExit(2);
        NBSEventTraceEngine.onPageSelectedEnter(2, this);
        NBSEventTraceEngine.onPageSelectedExit();
        // A page selection has no view, so the expected description is the fixed "Initiate
        // PageSelected".
        assertTwoEvents("onPageSelected", "Initiate PageSelected", "#PageSelected");
    }

    @Test
    public void menuItemClickIsDescribedByItsTitle() throws Exception {
        MenuItem share = menuItem("Share");
        NBSEventTraceEngine.onMenuItemClickEnter(share, this);
        NBSEventTraceEngine.onMenuItemClickExit(share);
        NBSEventTraceEngine.onMenuItemClickEnter(share, this);
        NBSEventTraceEngine.onMenuItemClickExit();
        assertTwoEvents("onMenuItemClick", "Share", "#MenuItemClick");

        // Tab is not a MenuItem; the expected "Home" shows that the title is also read from any
        // object with a getTitle method.
        NBSEventTraceEngine.onMenuItemClickEnter(new Tab(), this);
        NBSEventTraceEngine.onMenuItemClickExit();
        assertEquals("Home", onlyAction().description);
    }

    /**
     * A menu object that is not a MenuItem but has getTitle().
     */
    public static class Tab {
        public CharSequence getTitle() {
            return "Home";
        }
    }

    @Test
    public void optionsItemSelectedIsDescribedByItsTitle() throws Exception {
        MenuItem settings = menuItem("Settings");
        NBSEventTraceEngine.onOptionsItemSelectedEnter(settings, this);
        NBSEventTraceEngine.onOptionsItemSelectedExit(settings);
        NBSEventTraceEngine.onOptionsItemSelectedEnter(settings, this);
        NBSEventTraceEngine.onOptionsItemSelectedExit();
        assertTwoEvents("onOptionsItemSelected", "Settings", "#OptionsItemSelected");
    }

    @Test
    public void activityLifecycleIsTraced() throws Exception {
        // Clearing the shadow log ensures that the launch-time line checked below comes from this
        // test.
        ShadowLog.clear();
        // onCreateEvent opens a root named "MainActivity#LifeCycle" with an onCreate child, and
        // exitMethod(false) closes that child.
        NBSEventTraceEngine.onCreateEvent("MainActivity");
        NBSEventTraceEngine.exitMethod(false);
        NBSEventTraceEngine.onStartEvent("MainActivity");
        // Only three children are expected, so onPostCreateEvent adds no node of its own, while
        // onPostResumeEvent adds the onResume child and ends the trace.
        NBSEventTraceEngine.onPostCreateEvent("MainActivity");
        NBSEventTraceEngine.onPostResumeEvent("MainActivity");

        JSONObject trace = onlyTrace();
        assertEquals("MainActivity#LifeCycle", trace.getString("name"));
        JSONArray children = trace.getJSONArray("children");
        assertEquals(3, children.length());
        String[] names = {"onCreate", "onStart", "onResume"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], children.getJSONObject(i).getString("name"));
            // Lifecycle children get the "MobileView/Activity/" prefix, the same one that
            // formatActivityMetricName produces.
            assertEquals("MobileView/Activity/" + names[i], children.getJSONObject(i).getString("metricName"));
        }
        // The line must be the one NBSAppInstrumentation writes on its first call, found under the
        // agent's log tag.
        assertTrue(ShadowLog.getLogsForTag(AgentLogger.TAG).stream().anyMatch(log -> log.msg.startsWith("app launch time")));
    }

    @Test
    public void methodsNestAndAddTheirTimeToTheParent() throws Exception {
        NBSEventTraceEngine.onClickEventEnter(new Button(context), this);
        NBSEventTraceEngine.enterMethod("outer");
        // The argument list is read as name and value pairs, so the inner node gets params
        // user=42.
        NBSEventTraceEngine.enterMethod("inner", new ArrayList<String>(Arrays.asList("user", "42")));
        // The sleep makes the inner node last at least 5 ms, so the duration check below cannot
        // pass on a zero duration.
        Thread.sleep(5);
        NBSEventTraceEngine.exitMethod(false);
        // After the inner exit, the current trace is expected to be the outer node again.
        TraceNode outer = NBSEventTraceEngine.getCurrentTrace();
        NBSEventTraceEngine.exitMethod(false);
        NBSEventTraceEngine.onClickEventExit();

        JSONObject outerJson = onlyTrace().getJSONArray("children").getJSONObject(0);
        assertEquals("outer", outerJson.getString("name"));
        JSONObject inner = outerJson.getJSONArray("children").getJSONObject(0);
        assertEquals("42", inner.getJSONObject("params").getString("user"));
        long innerDuration = inner.getLong("exitTimestamp") - inner.getLong("entryTimestamp");
        assertTrue(innerDuration >= 5);
        // Exiting a child adds its duration to the parent's childTime: with entry 1000 and exit
        // 1006, outer.childTime becomes 6.
        assertEquals(innerDuration, outer.childTime);
    }

    @Test
    public void customApiOnTheUiThreadIsAChildAndAMismatchedExitDropsIt() throws Exception {
        NBSEventTraceEngine.onClickEventEnter(new Button(context), this);
        // With a click trace open on the UI thread, a custom API call becomes a child of that
        // click's root.
        NBSEventTraceEngine.enterMethodCustom(null, "<_TY_C_API>pay", null);
        NBSEventTraceEngine.exitMethodCustom("<_TY_C_API>pay");
        NBSEventTraceEngine.enterMethodCustom(null, "<_TY_C_API>lost", null);
        // An exit whose name does not match the open custom node leaves "lost" out of the trace,
        // yet the click trace still finishes, with only "pay" as its child.
        NBSEventTraceEngine.exitMethodCustom("<_TY_C_API>other");
        NBSEventTraceEngine.onClickEventExit();

        JSONArray children = onlyTrace().getJSONArray("children");
        assertEquals(1, children.length());
        assertEquals("<_TY_C_API>pay", children.getJSONObject(0).getString("name"));
    }

    @Test
    public void customApiOffTheUiThreadHasItsOwnRoot() throws Exception {
        // On a worker thread with no trace open, the first custom call starts its own root and the
        // next one nests under it.
        Thread worker = new Thread(() -> {
            NBSEventTraceEngine.enterMethodCustom(null, "<_TY_C_API>sync", null);
            NBSEventTraceEngine.enterMethodCustom(null, "<_TY_C_API>upload", null);
            NBSEventTraceEngine.exitMethodCustom("<_TY_C_API>upload");
            NBSEventTraceEngine.exitMethodCustom("<_TY_C_API>sync");
        }, "worker");
        worker.start();
        // Joining ensures that the root's exit has handed the trace to Harvest before the
        // assertions run.
        worker.join();

        JSONObject trace = onlyTrace();
        assertEquals("<_TY_C_API>sync", trace.getString("name"));
        JSONObject upload = trace.getJSONArray("children").getJSONObject(0);
        assertEquals("<_TY_C_API>upload", upload.getString("name"));
        // Each node records the name of the thread it was opened on, as reported by the probe that
        // NBSAgent installs.
        assertEquals("worker", upload.getString("threadName"));
    }

    @Test
    public void traceParamsAndNames() throws Exception {
        // The third argument is stored on the root as eventTraceIdText.
        NBSEventTraceEngine.startEventTrace("Job#Clicked", NBSEventTraceEngine.ListenerActionType.Clicked, "id-7");
        TraceNode root = NBSEventTraceEngine.getRootTrace();
        assertEquals("id-7", root.eventTraceIdText);
        assertSame(root, NBSEventTraceEngine.getCurrentTrace());
        assertNotNull(NBSEventTraceEngine.getCurrentAvaliableEngine());
        // The current scope is the root's metric name.
        assertEquals("MobileView/OpEvent/Job#Clicked", NBSEventTraceEngine.getCurrentScope());

        // Starting a second trace while the first is still open replaces it; only one trace is
        // taken later.
        NBSEventTraceEngine.startEventTrace("Checkout#Clicked", NBSEventTraceEngine.ListenerActionType.Clicked);
        NBSEventTraceEngine.setCurrentTraceParam("cart", 3);
        // A null value is not stored, so only "cart" is counted.
        NBSEventTraceEngine.setCurrentTraceParam("coupon", null);
        assertEquals(1, NBSEventTraceEngine.getCurrentTraceParams().size());
        // The new display name replaces the root's name in the JSON.
        NBSEventTraceEngine.setCurrentDisplayName("Pay#Clicked");
        NBSEventTraceEngine.onClickEventExit();

        JSONObject trace = onlyTrace();
        assertEquals("Pay#Clicked", trace.getString("name"));
        assertEquals(3, trace.getJSONObject("params").getInt("cart"));
        // Once the event has exited no trace is current: the parameter is ignored, and both the
        // params and the engine come back null.
        NBSEventTraceEngine.setCurrentTraceParam("late", "x");
        assertNull(NBSEventTraceEngine.getCurrentTraceParams());
        assertNull(NBSEventTraceEngine.getCurrentAvaliableEngine());
    }

    @Test
    public void viewAndNameHelpers() {
        LinearLayout row = new LinearLayout(context);
        row.addView(new ImageView(context));
        TextView label = new TextView(context);
        label.setText("Title");
        row.addView(label);
        // The description is the first TextView child's text, skipping the ImageView; a TextView
        // is not a group, so it gives null.
        assertEquals("Title", NBSEventTraceEngine.guessViewDesc(row));
        assertNull(NBSEventTraceEngine.guessViewDesc(label));

        View plain = new View(context);
        // View.NO_ID is −1, which as a 32-bit hexadecimal value is 0xffffffff.
        assertEquals("0xffffffff", NBSEventTraceEngine.guessViewInformation(plain));
        // The package is dropped but the nested-class '$' part is kept.
        assertEquals("NBSEventTraceEngineTest$Tab", NBSEventTraceEngine.getShortClassName(new Tab()));
        assertEquals("MobileView/Activity/Main", NBSEventTraceEngine.formatActivityMetricName("Main"));
        assertEquals("MobileView/Background/Main", NBSEventTraceEngine.formatActivityBackgroundMetricName("Main"));
    }

    @Test
    public void descriptionFallsBackInOrder() throws Exception {
        Button described = new Button(context);
        described.setText("Text");
        described.setContentDescription("Described");
        // The content description wins over the button's text.
        assertEquals("Described", describe(described));

        LinearLayout row = new LinearLayout(context);
        TextView child = new TextView(context);
        child.setText("Child");
        row.addView(child);
        // A group with no description falls back to its child's text.
        assertEquals("Child", describe(row));

        TextView empty = new TextView(context);
        empty.setId(android.R.id.text1);
        // With no text, the description uses the id's resource entry name.
        assertEquals("Resource Id: text1", describe(empty));
        empty.setId(View.NO_ID);
        // With View.NO_ID there is no entry name, so the id is written in hexadecimal.
        assertEquals("Resource Id: 0xffffffff", describe(empty));
        empty.setId(0x7f0fffff);
        // With this id the expected description falls back to the view's class name.
        assertEquals("Touch on TextView", describe(empty));
    }

    @Test
    public void nothingIsTracedWhileStoppedOrUiTracingIsOff() {
        // With the agent disabled, the click leaves no action and no trace.
        AgentConfig.getInstance().setEnabled(false);
        NBSEventTraceEngine.onClickEventEnter(new Button(context), this);
        NBSEventTraceEngine.onClickEventExit();
        // start enables the agent again, and then UI tracing alone is switched off; that click
        // must leave nothing either.
        NBSAgent.start(context);
        Harvest.setUI_enabled(false);
        NBSEventTraceEngine.onClickEventEnter(new Button(context), this);
        NBSEventTraceEngine.onClickEventExit();

        assertTrue(Harvest.takeActions().isEmpty());
        assertTrue(Harvest.takeEventTraces().isEmpty());
    }

    @Test
    public void shortEventsAreDropped() {
        // 60000 ms is far longer than an instantaneous click, so the click's trace falls below the
        // minimum.
        AgentConfig.getInstance().setEventMinDuration(60000);
        NBSEventTraceEngine.onClickEventEnter(new Button(context), this);
        NBSEventTraceEngine.onClickEventExit();

        // The action is still recorded; only the trace is dropped.
        onlyAction();
        assertTrue(Harvest.takeEventTraces().isEmpty());
    }

    @Test
    public void anExitForAnotherEventDiscardsTheOpenTrace() {
        NBSEventTraceEngine.onClickEventEnter(new Button(context), this);
        // An exit for a different event type discards the open click trace, so the later click
        // exit finds nothing to finish.
        NBSEventTraceEngine.onItemClickExit();
        NBSEventTraceEngine.onClickEventExit();

        assertTrue(Harvest.takeEventTraces().isEmpty());
    }
}
