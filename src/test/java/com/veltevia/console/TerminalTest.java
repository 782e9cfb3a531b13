/*
 * Tests the terminal path end to end and E2eeTerminalState on its own. After pairing and launching
 * a task, terminal.subscribe yields the first screen; typed input and keys, a 700-character line
 * and a scrollback request must reach the page as one continuous screen, and a patch whose base
 * revision does not match leaves the screen as it was. The unit test feeds E2eeTerminalState
 * snapshots, patches, chunks and scrollback directly to check revisions, cursors, task ids, chunk
 * checks and how scrollback joins the screen.
 */
package com.veltevia.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.veltevia.console.e2ee.E2eeTerminalState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest extends ConsoleTestBase {
    private String task;

    private String openTerminal() throws Exception {
        pair();
        task = launchTask();
        // The terminal_event's data wraps the desktop event, whose own data holds the screen.
        return request("terminal.subscribe", "{\"taskId\":\"" + task + "\"}", "terminal_event")
                .getJSONObject("data").getString("screen");
    }

    private void send(String type, String field, String value) throws Exception {
        host.post(type, new JSONObject().put("taskId", task).put(field, value).toString());
    }

    /** The newest screen the page holds. */
    private String pageScreen() {
        // Walks backwards so the newest terminal_event wins; null when the page has none.
        for (int index = host.page.size() - 1; index >= 0; index--) {
            JSONObject data = host.page.get(index).optJSONObject("data");
            if ("terminal_event".equals(host.page.get(index).optString("type"))) {
                return data.optJSONObject("data").optString("screen");
            }
        }
        return null;
    }

    @Test
    public void desktopTerminalReachesThePageWhole() throws Exception {
        // A new task's screen starts empty.
        assertEquals("", openTerminal());
        send("terminal.input", "text", "echo one");
        send("terminal.key", "key", "Enter");
        send("terminal.input", "text", "two");
        send("terminal.key", "key", "Enter");
        // Each Enter ends a line: "echo one", Enter, "two", Enter gives "echo one\ntwo\n".
        assertTrue(host.waitUntil(() -> "echo one\ntwo\n".equals(pageScreen()), 5_000));
        // 700 copies of one CJK character, 2100 bytes in UTF-8, which must still arrive whole.
        String longLine = "长".repeat(700);
        send("terminal.input", "text", longLine);
        assertTrue(host.waitUntil(() -> ("echo one\ntwo\n" + longLine).equals(pageScreen()), 5_000));
        for (int line = 3; line <= 12; line++) {
            send("terminal.key", "key", "Enter");
            send("terminal.input", "text", "line " + line);
        }
        // Lets the ten lines settle before asking for scrollback.
        host.run(1_000);
        // Here the field is taskId itself, so the payload is just {taskId: task}.
        send("terminal.scrollback", "taskId", task);
        StringBuilder expected = new StringBuilder("echo one\ntwo\n" + longLine);
        for (int line = 3; line <= 12; line++) {
            expected.append("\nline ").append(line);
        }
        boolean whole = host.waitUntil(() -> expected.toString().equals(pageScreen()), 5_000);
        // On failure the last three page messages are shown.
        assertTrue(host.page.subList(Math.max(0, host.page.size() - 3), host.page.size()).toString(), whole);
    }

    @Test
    public void patchThatDoesNotContinueTheScreenAsksForASnapshot() throws Exception {
        openTerminal();
        int from = host.page.size();
        // Fed straight into onEnvelope as if from the desktop; baseRevision 77 does not follow the
        // current screen.
        host.activity().onEnvelope(new JSONObject().put("body", new JSONObject().put("type", "terminal_event")
                .put("data", new JSONObject("{\"task_id\":\"" + task + "\",\"cursor\":999,\"event_type\":\"screen.patch\","
                        + "\"data\":{\"baseRevision\":77,\"revision\":78,\"start\":0,\"deleteCount\":0,\"insert\":\"x\"}}"))));
        assertTrue(host.waitUntil(() -> host.pageMessage(from, "event", "terminal_event") != null, 5_000));
        // The newest screen is still empty, so the patch's "x" was not applied.
        assertEquals("", pageScreen());
    }

    private static JSONObject event(long cursor, String type, String data) throws Exception {
        return new JSONObject("{\"task_id\":\"t\",\"cursor\":" + cursor + ",\"event_type\":\"" + type + "\",\"data\":" + data + "}");
    }

    private static JSONObject chunk(int index, int count, byte[] payload) throws Exception {
        // The cursor is fixed at 5; the payload is URL-safe base64 without padding or line breaks.
        return new JSONObject().put("task_id", "t").put("cursor", 5).put("chunk_index", index).put("chunk_count", count)
                .put("payload_base64", Base64.encodeToString(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
    }

    @Test
    public void terminalStateKeepsTheScreenContinuous() throws Exception {
        E2eeTerminalState state = new E2eeTerminalState();
        state.reset("t");
        // A snapshot at revision 1 sets the screen to "b\nc".
        assertTrue(state.applyDirect(event(2, "screen.snapshot", "{\"screen\":\"b\\nc\",\"revision\":1}")).changed);
        // baseRevision 5 does not follow revision 1, so a snapshot is needed.
        assertTrue(state.applyDirect(event(3, "screen.patch",
                "{\"baseRevision\":5,\"revision\":6,\"start\":0,\"deleteCount\":0,\"insert\":\"x\"}")).needsSnapshot);
        // Its baseRevision 1 matches, but cursor 2 is not newer than what was seen, so it is
        // dropped without asking for a snapshot.
        E2eeTerminalState.Update stale = state.applyDirect(event(2, "screen.patch",
                "{\"baseRevision\":1,\"revision\":2,\"start\":0,\"deleteCount\":0,\"insert\":\"x\"}"));
        assertFalse(stale.changed || stale.needsSnapshot);
        // An event for another task id changes nothing.
        assertFalse(state.applyDirect(new JSONObject("{\"task_id\":\"other\",\"cursor\":9}")).changed);

        // A chunk set that starts at index 1 of 2 asks for a snapshot.
        assertTrue(state.applyChunk(chunk(1, 2, "{}".getBytes())).needsSnapshot);
        // A single chunk whose bytes are not valid UTF-8 also asks for a snapshot.
        assertTrue(state.applyChunk(chunk(0, 1, new byte[] {(byte) 0xff, '{'})).needsSnapshot);

        // Lines where the scrollback's end repeats the screen's start are joined once: "a\nb" over
        // "b\nc" shares "b" and gives "a\nb\nc".
        assertTrue(state.applyScrollback(new JSONObject("{\"task_id\":\"t\",\"text\":\"a\\nb\"}")).preserveScrollAnchor);
        assertEquals("a\nb\nc", state.getScreen());
        // A second scrollback "a\nab" gives "a\nab\nb\nc", with the screen lines b and c still
        // after it.
        state.applyScrollback(new JSONObject("{\"task_id\":\"t\",\"text\":\"a\\nab\"}"));
        assertEquals("a\nab\nb\nc", state.getScreen());
    }
}
