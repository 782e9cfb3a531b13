/*
 * Base for the Robolectric tests. Before each test a new DesktopStandIn(0) is started and the app
 * opened in a ConsoleHost; after it the app is closed before the desktop stops. The helpers pair
 * by pasting the desktop's pairing text and pressing save, post a request and wait for the first
 * matching event after it, and launch a demo task whose id later requests use.
 */
package com.veltevia.console;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veltevia.console.stubs.ConsoleHost;
import com.veltevia.console.stubs.DesktopStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** Opens the app beside a running desktop stand-in, as the start does. */
public abstract class ConsoleTestBase {
    /**
     * The status the app shows once the desktop connection is up; pair() and several tests wait
     * for it.
     */
    protected static final String CONNECTED = "已连接电脑。";
    protected DesktopStandIn desktop;
    protected ConsoleHost host;

    @Before
    public void openApp() throws Exception {
        desktop = new DesktopStandIn(0);
        desktop.start();
        host = new ConsoleHost(desktop);
        host.open();
    }

    @After
    public void closeApp() {
        host.close();
        desktop.stop();
    }

    protected void pair() throws Exception {
        host.type(desktop.newPairingText());
        host.pressSave();
        // The status text is the failure message, so a timed-out pairing shows where it stopped.
        assertTrue(host.status(), host.waitUntil(() -> CONNECTED.equals(host.status()), 10_000));
    }

    /** Posts a request as the page does and returns the first event of `eventType` after it. */
    protected JSONObject request(String type, String payload, String eventType) throws Exception {
        // Taken before posting so that an older event of the same type, for example one from
        // pair(), is not read as the answer.
        int from = host.page.size();
        host.post(type, payload);
        boolean answered = host.waitUntil(() -> host.pageMessage(from, "event", eventType) != null, 10_000);
        // On timeout the message lists the status and every page message since the request.
        assertTrue(host.status() + " " + host.page.subList(from, host.page.size()), answered);
        return host.pageMessage(from, "event", eventType).getJSONObject("data");
    }

    protected String launchTask() throws Exception {
        JSONObject accepted = request("task.launch", "{\"provider\":\"demo\",\"cwd\":\"/work\",\"displayName\":\"演示\"}",
                "command_accepted");
        // optString with a null default makes a missing task_id fail this assert, instead of
        // getString throwing.
        assertNotNull(accepted.optString("task_id", null));
        return accepted.getString("task_id");
    }
}
