/*
 * Runs the agent end to end under Robolectric: it starts the agent, drives an activity through its
 * lifecycle, clicks the activity's button and prints every recorded action and event-trace JSON.
 * ExampleActivity shows where the engine calls go. The lifecycle hooks come before each super
 * call. onCreate's node is closed by exitMethod(false) at the end of onCreate. The click enter and
 * exit calls wrap the handler body.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.e.a.EventTraceRecorder;
import com.networkbench.agent.impl.harvest.Harvest;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app, instrumented by hand, starts the agent, opens an activity and clicks its
 * button; then what the harvest holds is printed. Run it with mvn -B test -Dtest=ExampleApp.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        NBSAgent.start(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start, post-create and resume, which reaches
        // each hooked callback in that order.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // performClick calls onClick synchronously, so the click is recorded before the harvest is
        // read.
        activity.findViewById(android.R.id.button1).performClick();

        for (Harvest.Action action : Harvest.takeActions()) {
            System.out.println("action: " + action.action + " | " + action.description + " | " + action.viewInfo);
        }

        for (EventTraceRecorder eventTrace : Harvest.takeEventTraces()) {
            // toString(2) prints the JSON indented by two spaces per level.
            System.out.println("event trace: " + eventTrace.asJsonArray().toString(2));
        }
    }
}

/**
 * An activity with the calls that the instrumentation puts into an app's code.
 */
class ExampleActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opening the lifecycle root before super means onCreate's node also covers super.onCreate
        // and the view setup.
        NBSEventTraceEngine.onCreateEvent("ExampleActivity");
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Buy now");
        button.setOnClickListener(this);
        setContentView(button);
        // Closing here makes onCreate a completed child of the lifecycle trace.
        NBSEventTraceEngine.exitMethod(false);
    }

    @Override
    protected void onStart() {
        NBSEventTraceEngine.onStartEvent("ExampleActivity");
        super.onStart();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent("ExampleActivity");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        // This hook is expected to end the lifecycle trace and trigger the one-time launch-time
        // log.
        NBSEventTraceEngine.onPostResumeEvent("ExampleActivity");
        super.onPostResume();
    }

    @Override
    public void onClick(View view) {
        // Passing the activity as the listener names the trace "ExampleActivity#Clicked".
        NBSEventTraceEngine.onClickEventEnter(view, this);
        NBSEventTraceEngine.onClickEventExit();
    }
}
