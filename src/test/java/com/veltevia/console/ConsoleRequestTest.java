/*
 * Sends page requests through ConsoleHost and checks what the page gets back. After pair(), a
 * launched task is answered ok and then appears first in the task.refresh snapshot. A copy request
 * fills the clipboard, and the closed status left by a disconnect is not shown again once the app
 * reopens. Without pairing, a request missing taskId is still answered with its own requestId and
 * an invalid_request error.
 */
package com.veltevia.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleRequestTest extends ConsoleTestBase {
    @Test
    public void pageRequestReachesDesktopAndItsAnswerComesBack() throws Exception {
        pair();
        // Pairing already put messages on the page, so the search for the launch response starts
        // at this index.
        int from = host.page.size();
        String taskId = launchTask();
        assertTrue(host.pageMessage(from, "response", "task.launch").getBoolean("ok"));
        JSONObject snapshot = request("task.refresh", "{}", "task_snapshot");
        assertEquals(taskId, snapshot.getJSONArray("tasks").getJSONObject(0).getString("id"));
    }

    @Test
    public void copyTextFillsTheClipboardAndDisconnectStaysClosed() throws Exception {
        pair();
        host.post("ui.copyText", "{\"text\":\"复制的文字\"}");
        host.run(100);
        assertEquals("复制的文字", host.clipboard());
        host.post("connection.disconnect", "{}");
        host.run(2_000);
        assertEquals("连接已关闭。", host.status());
        host.close();
        host.open();
        // The activity is rebuilt here, and the new one must show an empty status even though the
        // last one ended closed.
        host.run(500);
        assertEquals("", host.status());
    }

    @Test
    public void invalidRequestIsAnsweredWithItsId() throws Exception {
        // No pair() here, so the error comes back although no desktop connection exists.
        host.post("{\"requestId\":\"bad-1\",\"type\":\"task.open\",\"payload\":{}}");
        host.run(100);
        // Type "" matches a response whose data is absent or has no type, because pageMessage
        // reads a response's type from its data.
        JSONObject response = host.pageMessage(0, "response", "");
        assertEquals("bad-1", response.getString("requestId"));
        assertFalse(response.getBoolean("ok"));
        assertEquals("invalid_request", response.getJSONObject("error").getString("code"));
        assertEquals("缺少字段：taskId", response.getJSONObject("error").getString("message"));
    }
}
