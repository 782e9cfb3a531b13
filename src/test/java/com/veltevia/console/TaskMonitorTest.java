/*
 * Tests the task monitor from three sides. End to end, the turn of a watched task is followed
 * through the notification text and the colour of the edge strip; notifications and overlay are
 * asked for in that order, and the strip appears only after they are allowed. TaskMonitorTurnState
 * is checked on its own for how a task's status or a monitor's report maps to running, state and
 * revision. TaskMonitorService is driven directly to show that a finished turn gets a ticker once
 * per revision and that its notification goes when the service is destroyed.
 */
package com.veltevia.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TaskMonitorTest extends ConsoleTestBase {
    private boolean notified(String text) throws InterruptedException {
        // endsWith lets the notification text carry more before the state word.
        return host.waitUntil(() -> host.notificationText().endsWith(text), 5_000);
    }

    @Test
    public void watchedTaskTurnShowsInTheNotificationAndTheStrip() throws Exception {
        pair();
        String task = launchTask();
        String session = "{\"session\":\"" + task + "\"}";
        // The session name is the task id; select picks it, and started reports its monitor as
        // running.
        host.post("monitor.select", session);
        host.post("monitor.started", session);
        assertTrue(notified("空闲"));
        // No strip yet: nothing has been allowed, and the two requests are recorded but
        // unanswered.
        assertEquals("", host.edgeColor());
        assertEquals("通知, 悬浮窗", host.permissionRequests());
        host.allow();
        // A refresh after allowing makes the strip appear, grey while the turn is idle; colours
        // are ARGB.
        host.post("task.refresh", "{}");
        assertTrue(host.waitUntil(() -> "#FF9E9E9E".equals(host.edgeColor()), 5_000));
        // The turn goes from processing (blue) to completed (green) without further posts.
        host.post("prompt.submit", "{\"taskId\":\"" + task + "\",\"text\":\"你好\",\"attachmentIds\":[]}");
        assertTrue(notified("正在处理"));
        assertEquals("#FF1E88E5", host.edgeColor());
        assertTrue(notified("本轮已完成"));
        assertEquals("#FF43A047", host.edgeColor());
        host.post("task.stop", "{\"taskId\":\"" + task + "\"}");
        assertTrue(notified("已结束"));
        // startFailed clears both the notification and the strip and sets a status beginning
        // 任务监控没有启动.
        host.post("monitor.startFailed", session);
        assertTrue(host.waitUntil(() -> host.notificationText().isEmpty(), 2_000));
        assertEquals("", host.edgeColor());
        assertTrue(host.status().startsWith("任务监控没有启动"));
    }

    @Test
    public void turnStatesComeFromTheTaskOrItsMonitor() throws Exception {
        // A running task counts as running, but its turn state is idle.
        TaskMonitorTurnState.Value running = TaskMonitorTurnState.fromManagedTask(new JSONObject("{\"status\":\"running\"}"));
        assertTrue(running.running);
        assertEquals("idle", running.state);
        // stopped maps to completed, and the revision is the id's part after the hyphen: "x-12ab"
        // gives "12ab".
        TaskMonitorTurnState.Value stopped = TaskMonitorTurnState.fromManagedTask(
                new JSONObject("{\"status\":\"stopped\",\"id\":\"x-12ab\"}"));
        assertEquals("completed", stopped.state);
        assertEquals("12ab", stopped.revision);
        assertEquals("failed", TaskMonitorTurnState.fromManagedTask(new JSONObject("{\"status\":\"failed\"}")).state);
        // An unknown status and a null task both give not running.
        assertFalse(TaskMonitorTurnState.fromManagedTask(new JSONObject("{\"status\":\"paused\"}")).running);
        assertFalse(TaskMonitorTurnState.fromManagedTask(null).running);
        TaskMonitorTurnState.Value odd = TaskMonitorTurnState.fromMonitorStatus(
                new JSONObject().put("running", true).put("state", "weird").put("revision", "zz" + "a".repeat(70)));
        assertEquals("idle", odd.state);
        assertEquals(64, odd.revision.length());
    }

    @Test
    public void aFinishedTurnIsAnnouncedOnce() {
        ServiceController<TaskMonitorService> service = Robolectric.buildService(TaskMonitorService.class).create();
        NotificationManager notifications = host.activity().getSystemService(NotificationManager.class);
        // The first completed "aa" stays silent, the new revision "bb" is announced, and its
        // repeat stays silent.
        String[][] turns = {{"completed", "aa"}, {"working", "aa"}, {"completed", "bb"}, {"completed", "bb"}};
        boolean[] announced = {false, false, true, false};
        for (int index = 0; index < turns.length; index++) {
            // Each start gets its own start id, 0 to 3.
            service.withIntent(TaskMonitorService.intent(host.activity(), "t1",
                    new TaskMonitorTurnState.Value(true, turns[index][0], turns[index][1]))).startCommand(0, index);
            // A ticker is set only on the start that announces; the notification is read under id
            // 1.
            CharSequence ticker = shadowOf(notifications).getNotification(1).tickerText;
            assertEquals(String.valueOf(index), announced[index], ticker != null);
        }
        service.destroy();
        // Destroying the service removes its notification.
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
