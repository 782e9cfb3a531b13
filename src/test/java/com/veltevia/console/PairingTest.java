/*
 * Checks pairing as a person sees it through ConsoleHost. Pasting the desktop's pairing text and
 * saving walks the page through each connection state up to connected and shows the desktop's
 * name. Text without a link, or with a key that does not match, never connects, and after a
 * restart no status is left. Once paired, a new start connects without approval, a lost desktop is
 * retried with doubling delays, and a phone the desktop forgets stops with no retries.
 */
package com.veltevia.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltevia.console.e2ee.PairingLinks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends ConsoleTestBase {
    @Test
    public void saveShowsEachStatusUntilConnected() throws Exception {
        host.type(desktop.newPairingText());
        host.pressSave();
        // Read straight after pressSave, with no looper run, so the recognised-link status must be
        // set during the click itself.
        assertEquals(host.activity().getString(R.string.recognized_e2ee_link), host.status());
        assertTrue(host.waitUntil(() -> CONNECTED.equals(host.status()), 10_000));
        List<String> states = new ArrayList<>();
        for (JSONObject message : host.page) {
            JSONObject data = message.getJSONObject("data");
            // Only connection.state messages are kept; each gives its state and message, so the
            // expected list fixes both the order and the text of each step.
            if ("connection.state".equals(message.getString("type"))) {
                states.add(data.getString("state") + " " + data.getString("message"));
            }
        }
        // connecting and handshaking both show the testing_server text.
        String connecting = host.activity().getString(R.string.testing_server);
        assertEquals(List.of("connecting " + connecting, "handshaking " + connecting,
                "waiting_approval " + host.activity().getString(R.string.waiting_for_desktop_approval),
                "connected " + CONNECTED), states);
        // detail() is the fourth TextView on screen; it must name the desktop, expected here as
        // 演示电脑.
        assertTrue(host.detail(), host.detail().contains("演示电脑"));
    }

    @Test
    public void textWithoutLinkOrWithWrongKeyDoesNotConnect() throws Exception {
        host.type("hello");
        host.pressSave();
        assertEquals("没有找到配对链接，请粘贴电脑上显示的完整配对文本。", host.status());
        // A real link from the desktop followed by a key that does not match it, so the link is
        // found but opening it fails.
        host.type(PairingLinks.find(desktop.newPairingText()) + " AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        host.pressSave();
        // Unlike the no-link message, which appears at once, this failure appears only after the
        // looper runs.
        host.run(500);
        assertEquals("配对信息无法打开，请检查配对文本和开启密钥。", host.status());
        host.close();
        host.open();
        host.run(500);
        assertEquals("", host.status());
    }

    @Test
    public void newStartResumesWithoutApproval() throws Exception {
        pair();
        host.close();
        host.open();
        // Messages from this index on belong to the new start, and none may mention
        // waiting_approval.
        int from = host.page.size();
        assertTrue(host.waitUntil(() -> CONNECTED.equals(host.status()), 5_000));
        for (int index = from; index < host.page.size(); index++) {
            assertFalse(host.page.get(index).toString().contains("waiting_approval"));
        }
    }

    @Test
    public void lostDesktopIsRetriedWithGrowingDelaysUntilItReturns() throws Exception {
        pair();
        int from = host.page.size();
        desktop.stop();
        List<String> retries = new ArrayList<>();
        // The list is rebuilt on every poll so that each reconnecting message is counted once; the
        // wait ends at three.
        host.waitUntil(() -> {
            retries.clear();
            for (int index = from; index < host.page.size(); index++) {
                JSONObject data = host.page.get(index).optJSONObject("data");
                if (data != null && "reconnecting".equals(data.optString("state"))) {
                    retries.add(data.optInt("attempt") + "/" + data.optInt("retryDelaySeconds"));
                }
            }
            return retries.size() == 3;
        }, 8_000);
        // Pairs of attempt/delay: the delays 1, 2 and 4 seconds double each time, and the 8 s wait
        // covers their sum of 7 s.
        assertEquals(List.of("1/1", "2/2", "3/4"), retries);
        desktop.start();
        // Restarting the same DesktopStandIn lets a later retry connect again.
        assertTrue(host.waitUntil(() -> CONNECTED.equals(host.status()), 8_000));
    }

    @Test
    public void phoneRemovedOnDesktopEndsRevokedWithoutRetries() throws Exception {
        pair();
        desktop.forgetPhones();
        // The status mentions 移除 once the desktop has removed this phone.
        assertTrue(host.waitUntil(() -> host.status().contains("移除"), 5_000));
        int from = host.page.size();
        // 2.5 s covers the 1 s and 2 s retry delays seen above, so no new connection.state event
        // means no retry was scheduled.
        host.run(2_500);
        assertNull(host.pageMessage(from, "event", "connection.state"));
        host.close();
        host.open();
        host.run(500);
        assertEquals("", host.status());
    }
}
