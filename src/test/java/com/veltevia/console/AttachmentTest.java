package com.veltevia.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltevia.console.e2ee.E2eeAttachmentTransfer;
import com.veltevia.console.e2ee.E2eeConnection;
import com.veltevia.console.e2ee.PairingLinks;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest extends ConsoleTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, int size) throws Exception {
        File file = folder.newFile(name);
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String selectedTask() throws Exception {
        String task = launchTask();
        host.post("monitor.select", "{\"session\":\"" + task + "\"}");
        return task;
    }

    private boolean statusStarts(String prefix) throws InterruptedException {
        return host.waitUntil(() -> host.status().startsWith(prefix), 10_000);
    }

    @Test
    public void sharedFilesReachTheSelectedTaskAsOnePrompt() throws Exception {
        pair();
        String task = selectedTask();
        host.share("请看附件", file("a.txt", 40_000), file("b.bin", 30_000));
        assertTrue(host.status(), statusStarts("附件和消息已发送到电脑。"));
        // Sent is not yet received: the desktop takes the prompt a moment later.
        assertTrue(host.waitUntil(() -> desktop.conversation(task).size() == 1, 5_000));
        List<JSONObject> conversation = desktop.conversation(task);
        assertEquals("请看附件", conversation.get(0).getString("text"));
        JSONArray attachments = conversation.get(0).getJSONArray("attachments");
        assertEquals("a.txt 40000, b.bin 30000", attachments.getJSONObject(0).getString("name") + " "
                + attachments.getJSONObject(0).getLong("size_bytes") + ", " + attachments.getJSONObject(1).getString("name")
                + " " + attachments.getJSONObject(1).getLong("size_bytes"));
    }

    @Test
    public void sharingWithoutATaskOrOverTheLimitSendsNoPrompt() throws Exception {
        pair();
        host.share("没有任务", file("a.txt", 10));
        assertEquals("附件没有发送：附件上传参数无效", host.status());
        String task = selectedTask();
        File large = folder.newFile("large.bin");
        try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
            sparse.setLength(E2eeAttachmentTransfer.MAX_ATTACHMENT_BYTES + 1);
        }
        host.share("太大", large);
        assertTrue(host.status(), statusStarts("附件没有发送：附件大小无效"));
        host.run(1_000);
        assertTrue(desktop.conversation(task).isEmpty());
    }

    /** A transfer on its own connection, whose desktop answers the test hands on, changed or not. */
    @Test
    public void transferChecksEveryAnswerOfTheDesktop() throws Exception {
        pair();
        String task = selectedTask();
        List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());
        E2eeConnection connection = new E2eeConnection(host.activity());
        connection.setListener(new E2eeConnection.Listener() {
            @Override
            public void onStateChanged(E2eeConnection.State state, String message, int attempt, int delay) {
            }

            @Override
            public void onEnvelope(JSONObject envelope) {
                answers.add(envelope.optJSONObject("body"));
            }
        });
        String text = desktop.newPairingText();
        connection.pair(PairingLinks.find(text), text.substring(text.indexOf(' ') + 1));
        assertTrue(host.waitUntil(() -> connection.getState() == E2eeConnection.State.CONNECTED, 5_000));
        File file = file("c.txt", 20_000);
        E2eeAttachmentTransfer.Source source = new E2eeAttachmentTransfer.Source(host.shared(file), "c.txt", 20_000, "text");
        E2eeAttachmentTransfer transfer = new E2eeAttachmentTransfer(host.activity());
        List<String> outcome = new ArrayList<>();
        E2eeAttachmentTransfer.Listener listener = new E2eeAttachmentTransfer.Listener() {
            @Override
            public void onProgress(String message, int current, int total) {
            }

            @Override
            public void onSubmitted() {
                outcome.add("submitted");
            }

            @Override
            public void onFailed(String message) {
                outcome.add(message);
            }
        };
        String[] expected = {"电脑返回的附件进度不连续，请重新上传。", "电脑返回的附件信息无法验证。",
            "附件分片没有发送成功，请检查网络后重试。", "submitted"};
        for (String end : expected) {
            answers.clear();
            outcome.clear();
            transfer.start(connection, task, "提示", Collections.singletonList(source), listener);
            for (int handed = 0; outcome.isEmpty() && host.waitUntil(() -> !outcome.isEmpty() || answers.size() > 0, 5_000);) {
                if (answers.isEmpty()) {
                    continue;
                }
                JSONObject answer = answers.remove(0);
                String type = answer.getString("type");
                JSONObject data = answer.getJSONObject("data");
                if (end == expected[0] && "attachment_progress".equals(type)) {
                    data.put("received_bytes", data.getLong("received_bytes") - 1);
                } else if (end == expected[1] && "attachment_ready".equals(type)) {
                    data.put("name", "d.txt");
                } else if (end == expected[2] && "attachment_upload_ready".equals(type)) {
                    connection.close();
                } else if (end == expected[3] && "attachment_progress".equals(type)
                        && data.getLong("received_bytes") == 20_000 && handed++ == 0) {
                    transfer.handleEnvelope(type, data);
                    // A later ack of the same last byte must not commit again.
                    data.put("next_chunk_index", data.getInt("next_chunk_index") + 1);
                }
                transfer.handleEnvelope(type, data);
            }
            assertEquals(end, outcome.get(0));
            if (end == expected[2]) {
                connection.reconnect();
                assertTrue(host.waitUntil(() -> connection.getState() == E2eeConnection.State.CONNECTED, 5_000));
            }
        }
        host.run(500);
        assertTrue(answers.toString(), answers.stream().noneMatch(answer -> "error".equals(answer.optString("type"))));
        assertEquals(1, desktop.conversation(task).size());
        transfer.close();
        connection.shutdown();
    }
}
