package com.networkbench.agent.impl.instrumentation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.Button;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.e.a.EventTraceRecorder;
import com.networkbench.agent.impl.harvest.Harvest;
import com.networkbench.agent.impl.n.AgentConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NBSEventTraceEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startAgent() {
        NBSAgent.start(context);
        Harvest.setUI_enabled(true);
        AgentConfig.getInstance().setEventMinDuration(0);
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
        return traces.get(0).asJsonArray().getJSONObject(0);
    }

    @Test
    public void clickIsRecordedAndTraced() throws Exception {
        Button button = new Button(context);
        button.setText("Pay");
        button.setId(android.R.id.button1);
        button.setTag("pay");

        NBSEventTraceEngine.onClickEventEnter(button, this);
        NBSEventTraceEngine.onClickEventExit();

        Harvest.Action action = onlyAction();
        assertEquals("onClicked", action.action);
        assertEquals("Pay", action.description);
        assertEquals("0x1020019#pay", action.viewInfo);
        JSONObject trace = onlyTrace();
        assertEquals("NBSEventTraceEngineTest#Clicked", trace.getString("name"));
        assertEquals("MobileView/OpEvent/NBSEventTraceEngineTest#Clicked", trace.getString("metricName"));
    }
}
