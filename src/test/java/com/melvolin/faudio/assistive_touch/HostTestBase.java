/*
 * The per-test fixture and the shared steps for driving the plug-in. Each helper that acts ends in
 * host.settle, so Dart events, service starts and stops, and window changes are finished before a
 * test asserts. A new ExampleHost per test resets the plug-in's static background and
 * DartSide.current. dartCalls and fromDart read the log of DartSide.current, so they only work
 * after start has run the Dart callback.
 */
package com.melvolin.faudio.assistive_touch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvolin.faudio.assistive_touch.example.AssistiveTouchExample;
import com.melvolin.faudio.assistive_touch.example.DartSide;
import com.melvolin.faudio.assistive_touch.example.ExampleHost;
import com.melvolin.faudio.assistive_touch.overlay.TouchContainer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The example's host, set up anew for each test, and the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected ExampleHost host;

    @Before
    public void setUpHost() throws Exception {
        host = new ExampleHost();
    }

    protected void start() {
        Map<String, Object> handles = new HashMap<>();
        handles.put("callbackDispatcher", DartSide.DISPATCHER_HANDLE);
        handles.put("callbackHandle", DartSide.CALLBACK_HANDLE);
        // The same handles as the example, so the registered dispatcher runs and DartSide.current
        // is set.
        host.call("start", handles);
    }

    protected void show(int timeLimit, int playDelay) {
        host.call("showOverlays", AssistiveTouchExample.config(timeLimit, playDelay, "Robot", "Echo", "Rain", "Cafe"));
    }

    /** Starts the background, shows the overlay and taps the button: the panel on its grid page. */
    protected TouchContainer openPanel() {
        start();
        show(30000, 3000);
        // After the click, window(0) again checks that exactly one window exists before it is
        // cast.
        click(window(0));
        return (TouchContainer) window(0);
    }

    protected View window(int index) {
        // Fails unless there are exactly index + 1 windows, so window(0) also proves nothing else
        // is shown.
        assertEquals(index + 1, host.windows().size());
        return host.windows().get(index);
    }

    protected void click(View view) {
        // performClick runs the listener at once; settle then delivers whatever it posted.
        view.performClick();
        host.settle();
    }

    /** The panel or button: the first window; countdowns come after it. */
    protected View panel() {
        // Unlike window, this does not check the count, so it still works while countdown windows
        // are shown.
        return host.windows().get(0);
    }

    protected void click(int id) {
        click(panel().findViewById(id));
    }

    protected void advance(long millis) {
        // idleFor moves the looper clock forward and runs delayed work that falls due. For
        // example, advance(3000) after a player start with playDelay 3000 delivers onComplete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    protected String text(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        View view = panel().findViewById(id);
        // isShown is also false when an ancestor is hidden; an id missing from the panel gives
        // false instead of throwing.
        return view != null && view.isShown();
    }

    /** The calls of one method that reached Dart on channels of one kind ("recorder", ...). */
    protected List<MethodCall> dartCalls(String kind, String method) {
        List<MethodCall> calls = new ArrayList<>();
        for (DartSide.Received received : DartSide.current.received) {
            // A prefix match, so "recorder" matches "recorder#91".
            if (received.channel().startsWith(kind) && received.call().method.equals(method)) {
                calls.add(received.call());
            }
        }
        return calls;
    }

    /** Sends a call from the Dart end to the newest object of one kind, as Dart would. */
    protected void fromDart(String kind, String method, Object arguments) {
        String channel = null;
        for (DartSide.Received received : DartSide.current.received) {
            if (received.channel().startsWith(kind)) {
                // The last match wins, which is the channel of that kind that most recently
                // received a call; with no match the channel name ends in "null".
                channel = received.channel();
            }
        }
        // CHANNEL plus ":" is DartSide's prefix, so this reaches the Java end of that object's
        // channel, and no reply is awaited.
        new MethodChannel(DartSide.current.messenger, ExampleHost.CHANNEL + ":" + channel).invokeMethod(method, arguments);
        host.settle();
    }
}
