// Stand-in for the desktop program and its relay: a WebSocket server on 127.0.0.1 that pairs, approves and
// resumes phones and answers their control messages from its own in-memory state. It never runs a coding agent.
package com.veltevia.console.stubs;

import static com.veltevia.console.stubs.ShadowNativeE2ee.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class DesktopStandIn {
    private static final int LIMIT = 1024, PIECE = 600, CHUNK = 16384, ACK = 4;
    private static final long MAX_BYTES = 12L << 20;
    private static final Set<String> KEYS = Set.of("Enter", "Backspace", "Tab", "Escape", "Up", "Down", "Left", "Right", "CtrlC");
    private static final String REVOKED = "这台手机已被电脑移除，请重新配对。";

    private final Object lock = new Object();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "desktop-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final KeyPair desk;
    private final String serverId = hex(8), route = hex(8);
    private final Set<String> tickets = new HashSet<>();
    private final Map<String, String> creds = new HashMap<>(); // credential -> phone identity key
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final long desktopPid = ProcessHandle.current().pid();
    private long nextPid = 4100;
    private volatile int port;
    private volatile WebSocketServer server;

    private static final class Task {
        String id, provider, cwd, name, status = "running";
        long pid, cursor, revision;
        int rows = 8, turn; // 80 columns; lines do not wrap
        JSONObject monitor;
        final List<JSONObject> convo = new ArrayList<>(), children = new ArrayList<>();
        final List<String> lines = new ArrayList<>(List.of("")), back = new ArrayList<>();
    }

    private static final class Upload {
        String id = hex(16), task, name, sha;
        long size;
        int next;
        ByteArrayOutputStream data = new ByteArrayOutputStream(); // null once committed
    }

    /** Per connection: 0 hello, 1 finish, 2 waiting for approval, 3 approved. */
    private static final class Conn {
        int phase;
        byte[] in, out;
        long seqOut;
        final long[] seqIn = new long[1];
        final Set<String> subs = new HashSet<>();
    }

    private final class Srv extends WebSocketServer {
        final CountDownLatch up = new CountDownLatch(1);
        volatile boolean ok;

        Srv() {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override public void onOpen(WebSocket c, ClientHandshake h) {
            if (("/" + route).equals(h.getResourceDescriptor())) c.setAttachment(new Conn());
            else c.close();
        }

        @Override public void onMessage(WebSocket c, ByteBuffer m) {
            byte[] b = new byte[m.remaining()];
            m.get(b);
            frame(c, b);
        }

        @Override public void onMessage(WebSocket c, String m) { frame(c, utf8(m)); }
        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) {}
        @Override public void onError(WebSocket c, Exception e) { if (c == null) up.countDown(); }
        @Override public void onStart() { ok = true; up.countDown(); }
    }

    public DesktopStandIn(int port) {
        this.port = port;
        try {
            desk = newKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Java-WebSocket's selector can drop a write demand that races the end of its previous write,
        // leaving a frame queued; ask again for any such frame.
        timer.scheduleWithFixedDelay(() -> {
            WebSocketServer s = server;
            for (WebSocket w : connections()) {
                if (s != null && !((WebSocketImpl) w).outQueue.isEmpty()) s.onWriteDemand(w);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    public synchronized void start() {
        if (server != null) return;
        Srv s = new Srv();
        s.start();
        try {
            s.up.await(10, TimeUnit.SECONDS);
            if (!s.ok) s.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!s.ok) throw new IllegalStateException("桌面替身无法监听端口 " + port);
        port = s.getPort();
        server = s;
    }

    public synchronized void stop() {
        WebSocketServer s = server;
        if (s == null) return;
        server = null;
        try {
            s.stop(5000); // closes every connection, then joins the server thread
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String newPairingText() {
        synchronized (lock) {
            try {
                String ticket = hex(16), key = b64u(random(32));
                JSONObject offer = json("relay", "ws://127.0.0.1:" + port, "route", route, "server_id", serverId,
                        "desktop_public_key", b64u(desk.getPublic().getEncoded()), "ticket", ticket, "desktop_name", "演示电脑");
                tickets.add(ticket);
                return "woodox://pair#" + b64u(seal(offerKey(key), utf8(offer.toString()), null)) + " " + key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void forgetPhones() {
        synchronized (lock) {
            creds.clear();
            for (WebSocket w : connections()) {
                Conn k = w.getAttachment();
                if (k != null && k.phase >= 2) send(w, "revoked", json("message", REVOKED));
                w.close();
            }
        }
    }

    public List<JSONObject> conversation(String taskId) {
        synchronized (lock) {
            List<JSONObject> r = new ArrayList<>();
            Task t = tasks.get(taskId);
            try {
                if (t != null) for (JSONObject m : t.convo) r.add(new JSONObject(m.toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return r;
        }
    }

    // ---- transport ----

    private void frame(WebSocket c, byte[] b) {
        synchronized (lock) {
            Conn k = c.getAttachment();
            if (k == null) return;
            try {
                if (k.phase == 0) {
                    JSONObject h = new JSONObject(str(b));
                    byte[] pn = unb64u(h.getString("nonce")), dn = random(16);
                    if (!"hello".equals(h.getString("type")) || !route.equals(h.getString("route")) || pn.length != 16) throw new IllegalArgumentException();
                    byte[] prk = hmac(concat(pn, dn), agree(desk.getPrivate(), publicKey(h.getString("ephemeral_public_key"))));
                    k.in = expand(prk, "e2ee/1 phone to desktop", 32);
                    k.out = expand(prk, "e2ee/1 desktop to phone", 32);
                    k.phase = 1;
                    c.send(utf8(json("type", "welcome", "nonce", b64u(dn), "proof", b64u(seal(k.out, utf8("welcome"), null))).toString()));
                    return;
                }
                String p = openFrame(k.in, b, k.seqIn);
                if (p == null && k.phase == 1) c.close();
                else if (p != null && k.phase == 1) finish(c, k, new JSONObject(p));
                else if (p != null && k.phase == 3) control(c, k, new JSONObject(p));
            } catch (Exception e) {
                if (k.phase < 2) c.close();
            }
        }
    }

    private void finish(WebSocket c, Conn k, JSONObject m) throws Exception {
        String id = m.getString("identity_public_key"), cred = m.optString("resume_credential", "");
        publicKey(id);
        if (!"client_finished".equals(m.getString("type"))) {
            c.close();
        } else if (!cred.isEmpty()) {
            if (id.equals(creds.get(cred))) {
                approve(c, k, cred);
            } else {
                k.phase = 2;
                send(c, "revoked", json("message", REVOKED));
                c.close();
            }
        } else if (tickets.remove(m.optString("ticket", ""))) {
            k.phase = 2;
            timer.schedule(() -> {
                synchronized (lock) {
                    if (c.isOpen() && k.phase == 2) {
                        String fresh = b64u(random(32));
                        creds.put(fresh, id);
                        approve(c, k, fresh);
                    }
                }
                return null;
            }, 800, TimeUnit.MILLISECONDS);
        } else {
            c.close();
        }
    }

    private void approve(WebSocket c, Conn k, String cred) {
        k.phase = 3;
        send(c, "pairing_approved", json("route", route, "server_id", serverId,
                "expires_at_millis", System.currentTimeMillis() + 30L * 86_400_000L, "resume_credential", cred));
    }

    private void send(WebSocket c, String type, JSONObject data) {
        Conn k = c.getAttachment();
        try {
            c.send(sealFrame(k.out, ++k.seqOut, json("body", json("type", type, "data", data)).toString()));
        } catch (Exception gone) { // the phone has left
        }
    }

    private List<WebSocket> connections() {
        WebSocketServer s = server;
        return s == null ? List.of() : new ArrayList<>(s.getConnections());
    }

    private void broadcast(String type, JSONObject data) {
        for (WebSocket w : connections()) if (approved(w)) send(w, type, data);
    }

    private static boolean approved(WebSocket w) {
        Conn k = w.getAttachment();
        return k != null && k.phase == 3;
    }

    // ---- controls ----

    private void control(WebSocket c, Conn k, JSONObject m) {
        try {
            dispatch(c, k, m, m.optString("type", ""));
        } catch (Exception e) {
            error(c, "invalid_control", "电脑无法识别这条指令。");
        }
    }

    private void dispatch(WebSocket c, Conn k, JSONObject m, String type) throws Exception {
        // A named task must exist; a control that needs one but names none fails below (invalid_control).
        boolean named = m.has("task_id") && !type.equals("begin_attachment");
        Task t = named ? task(c, m) : null;
        if (named && t == null) return;
        switch (type) {
            case "task_snapshot" -> send(c, type, snapshot());
            case "launch_task" -> {
                t = new Task();
                t.id = "t" + (tasks.size() + 1); // numbered, so a typed command can name it
                t.provider = nonEmpty(m, "provider");
                t.cwd = m.optString("cwd", "");
                t.name = m.optString("display_name", "").isEmpty() ? t.provider : m.getString("display_name");
                t.pid = nextPid++;
                tasks.put(t.id, t);
                accepted(c, type, t);
            }
            case "open_task" -> accepted(c, type, t);
            case "stop_task" -> {
                t.status = "stopped";
                t.turn++;
                if (t.monitor != null) t.monitor.put("running", false);
                snapshotEvent(t, null);
                accepted(c, type, t);
            }
            case "resume_agent_history" -> {
                String provider = nonEmpty(m, "provider"), id = nonEmpty(m, "thread_id");
                t = tasks.get(id);
                if (t == null || running(t) || !t.provider.equals(provider)) {
                    taskError(c, m, id, "history_not_found", "找不到可以恢复的记录。");
                    return;
                }
                t.status = "running";
                t.pid = nextPid++;
                snapshotEvent(t, null);
                accepted(c, type, t);
            }
            case "agent_history" -> {
                String provider = nonEmpty(m, "provider");
                int limit = limit(m);
                JSONArray items = new JSONArray();
                for (Task h : tasks.values()) {
                    if (items.length() < limit && h.provider.equals(provider) && !running(h)) {
                        items.put(json("thread_id", h.id, "display_name", h.name, "cwd", h.cwd, "status", h.status));
                    }
                }
                send(c, "agent_history_snapshot", json("provider", provider, "items", items));
            }
            case "task_capabilities" -> {
                boolean r = running(t);
                send(c, type, json("request_id", m.opt("request_id"), "task_id", t.id, "capabilities", json("terminal", r,
                        "prompt", r, "attachments", r, "max_attachments", 4, "max_attachment_bytes", MAX_BYTES)));
            }
            case "managed_process_snapshot", "managed_process_tree" -> processes(c, m, t, limit(m), type.endsWith("tree"));
            case "conversation_history" -> {
                int limit = limit(m);
                long before = m.isNull("before") ? Long.MAX_VALUE : m.getLong("before");
                int end = (int) Math.max(0, Math.min(before, t.convo.size())), from = Math.max(0, end - limit);
                send(c, "conversation_history_page", json("request_id", m.opt("request_id"), "task_id", t.id,
                        "messages", new JSONArray(t.convo.subList(from, end)), "has_more", from > 0, "next_before", from));
            }
            case "subscribe_terminal" -> {
                k.subs.add(t.id);
                snapshotEvent(t, c);
            }
            case "unsubscribe_terminal" -> k.subs.remove(t.id);
            case "terminal_input", "terminal_key" -> terminal(c, m, t);
            case "terminal_scrollback" -> {
                String text = String.join("\n", t.back);
                if (utf8(text).length <= LIMIT) send(c, type, json("task_id", t.id, "text", text, "truncated", false));
                else pieces(List.of(c), "terminal_scrollback_chunk", utf8(text), t.id, "truncated", false);
            }
            case "resize_terminal" -> {
                int columns = m.getInt("columns"), rows = m.getInt("rows");
                if (columns < 1 || columns > 500 || rows < 1 || rows > 200) throw new IllegalArgumentException();
                String old = screen(t);
                t.rows = rows;
                scroll(t);
                if (!old.equals(screen(t))) t.revision++;
                snapshotEvent(t, null);
            }
            case "submit_prompt" -> submit(c, m, t);
            case "begin_attachment", "attachment_chunk", "commit_attachment" -> attachment(c, m, type);
            default -> throw new IllegalArgumentException(type);
        }
    }

    private JSONObject snapshot() {
        JSONArray a = new JSONArray();
        for (Task t : tasks.values()) {
            a.put(json("id", t.id, "provider", t.provider, "cwd", t.cwd, "display_name", t.name, "status", t.status, "monitor", t.monitor));
        }
        return json("tasks", a);
    }

    /** command_accepted to the sender, then a fresh task_snapshot to every phone. */
    private void accepted(WebSocket c, String command, Task t) {
        send(c, "command_accepted", json("command", command, "task_id", t.id));
        broadcast("task_snapshot", snapshot());
    }

    /** The task named by task_id, or null after telling the phone it is unknown. */
    private Task task(WebSocket c, JSONObject m) throws Exception {
        String id = nonEmpty(m, "task_id");
        Task t = tasks.get(id);
        if (t == null) taskError(c, m, id, "task_not_found", "电脑上没有这个任务。");
        return t;
    }

    private void taskError(WebSocket c, JSONObject m, String id, String code, String text) {
        send(c, "task_request_error", json("request_id", m.opt("request_id"), "task_id", id, "code", code, "message", text));
    }

    private void error(WebSocket c, String code, String text) {
        send(c, "error", json("code", code, "message", text));
    }

    private void processes(WebSocket c, JSONObject m, Task t, int limit, boolean tree) throws Exception {
        // The task's own process, then one exited child per command line entered in its terminal.
        JSONObject own = json("pid", t.pid, "name", t.provider, "status", running(t) ? "running" : "exited");
        JSONArray list = new JSONArray();
        if (!tree) list.put(own.put("parent_pid", desktopPid));
        for (JSONObject k : t.children.subList(0, Math.min(t.children.size(), limit - 1))) {
            list.put(tree ? json("pid", k.get("pid"), "name", k.get("name"), "status", "exited", "children", new JSONArray()) : k);
        }
        send(c, "managed_process_snapshot", json("request_id", m.opt("request_id"), "task_id", t.id, "view", tree ? "tree" : "list",
                tree ? "tree" : "processes", tree ? own.put("children", list) : list));
    }

    // ---- terminal ----

    private void terminal(WebSocket c, JSONObject m, Task t) throws Exception {
        boolean typed = m.getString("type").equals("terminal_input");
        String input = typed ? m.getString("text") : null, key = typed ? null : m.getString("key");
        if (key != null && !KEYS.contains(key) || input != null && input.length() > 16000) throw new IllegalArgumentException();
        if (!running(t)) {
            taskError(c, m, t.id, "task_not_running", "任务已停止。");
            return;
        }
        String old = screen(t);
        if (input != null) {
            String[] parts = input.split("\r\n|\r|\n", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) enter(t);
                t.lines.set(t.lines.size() - 1, last(t) + parts[i]);
            }
        } else if (key.equals("Enter")) {
            enter(t);
        } else if (key.equals("Backspace") && !last(t).isEmpty()) {
            String s = last(t);
            t.lines.set(t.lines.size() - 1, s.substring(0, s.offsetByCodePoints(s.length(), -1)));
        }
        String now = screen(t);
        if (now.equals(old)) return;
        // Common prefix and suffix of the old and new screen, never splitting a surrogate pair.
        int n = Math.min(old.length(), now.length()), p = 0, s = 0;
        while (p < n && old.charAt(p) == now.charAt(p)) p++;
        if (p > 0 && Character.isHighSurrogate(old.charAt(p - 1))) p--;
        while (s < n - p && old.charAt(old.length() - 1 - s) == now.charAt(now.length() - 1 - s)) s++;
        if (s > 0 && Character.isLowSurrogate(old.charAt(old.length() - s))) s--;
        long base = t.revision++;
        event(t, null, "screen.patch", json("baseRevision", base, "revision", t.revision, "start", p, "deleteCount", old.length() - p - s,
                "insert", now.substring(p, now.length() - s), "screenLength", now.length(), "running", true));
    }

    private static String last(Task t) { return t.lines.get(t.lines.size() - 1); }
    private static String screen(Task t) { return String.join("\n", t.lines); }
    private static boolean running(Task t) { return t.status.equals("running"); }

    private void enter(Task t) {
        String line = last(t).trim();
        if (!line.isEmpty()) t.children.add(json("pid", nextPid++, "parent_pid", t.pid, "name", line.split("\\s+")[0], "status", "exited"));
        t.lines.add("");
        scroll(t);
    }

    private static void scroll(Task t) {
        while (t.lines.size() > t.rows) t.back.add(t.lines.remove(0));
    }

    /** A snapshot to one connection (only) or to every subscriber of the task. */
    private void snapshotEvent(Task t, WebSocket only) {
        event(t, only, "screen.snapshot", json("screen", screen(t), "revision", t.revision, "running", running(t)));
    }

    private void event(Task t, WebSocket only, String type, JSONObject data) {
        long cursor = ++t.cursor;
        List<WebSocket> to = new ArrayList<>();
        for (WebSocket w : only != null ? List.of(only) : connections()) {
            if (approved(w) && (w == only || ((Conn) w.getAttachment()).subs.contains(t.id))) to.add(w);
        }
        JSONObject ev = json("task_id", t.id, "cursor", cursor, "event_type", type, "data", data);
        if (utf8(ev.toString()).length <= LIMIT) {
            for (WebSocket w : to) send(w, "terminal_event", ev);
        } else {
            pieces(to, "terminal_event_chunk", utf8(json("eventType", type, "data", data).toString()), t.id, "cursor", cursor);
        }
    }

    /** Sends payload in pieces of at most PIECE bytes, each with the task id and one extra field. */
    private void pieces(List<WebSocket> to, String type, byte[] payload, String id, String key, Object value) {
        int count = (payload.length + PIECE - 1) / PIECE;
        for (int i = 0; i < count; i++) {
            JSONObject d = json("task_id", id, key, value, "chunk_index", i, "chunk_count", count,
                    "payload_base64", b64u(Arrays.copyOfRange(payload, i * PIECE, Math.min(payload.length, (i + 1) * PIECE))));
            for (WebSocket w : to) send(w, type, d);
        }
    }

    // ---- prompts and attachments ----

    private void submit(WebSocket c, JSONObject m, Task t) throws Exception {
        String text = m.optString("text", "");
        JSONArray ids = m.has("attachment_ids") ? m.getJSONArray("attachment_ids") : new JSONArray();
        if (text.length() > 16000 || ids.length() > 4) throw new IllegalArgumentException();
        if (!running(t)) {
            taskError(c, m, t.id, "task_not_running", "任务已停止。");
            return;
        }
        if (text.trim().isEmpty() && ids.length() == 0) {
            error(c, "empty_prompt", "消息内容为空。");
            return;
        }
        JSONArray attachments = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Upload u = uploads.get(ids.getString(i));
            if (u == null || u.data != null || !u.task.equals(t.id)) {
                error(c, "invalid_attachment", "附件无效或不属于这个任务，请重新上传。");
                return;
            }
            attachments.put(json("attachment_id", u.id, "name", u.name, "size_bytes", u.size));
        }
        t.convo.add(json("index", t.convo.size(), "role", "user", "text", text, "attachments", attachments));
        t.monitor = json("running", true, "state", "working", "revision", t.monitor == null ? "" : t.monitor.optString("revision", ""));
        int turn = ++t.turn;
        accepted(c, "submit_prompt", t);
        timer.schedule(() -> {
            synchronized (lock) {
                if (t.turn == turn && running(t)) {
                    t.monitor = json("running", true, "state", "completed", "revision", hex(8));
                    broadcast("task_snapshot", snapshot());
                }
            }
            return null;
        }, 1000, TimeUnit.MILLISECONDS);
    }

    private void attachment(WebSocket c, JSONObject m, String type) throws Exception {
        if (type.equals("begin_attachment")) {
            Upload u = new Upload();
            u.name = m.getString("name");
            u.sha = m.getString("sha256");
            u.size = m.getLong("size_bytes");
            Task t = tasks.get(u.task = nonEmpty(m, "task_id"));
            if (u.size > MAX_BYTES) {
                error(c, "attachment_too_large", "附件超过 12 MB。");
            } else if (t == null || u.size < 1 || u.name.trim().isEmpty() || !u.sha.matches("[0-9a-f]{64}")) {
                error(c, "attachment_rejected", "电脑拒绝了这个附件。");
            } else {
                uploads.put(u.id, u);
                send(c, "attachment_upload_ready", json("upload_id", u.id, "chunk_bytes", CHUNK, "ack_interval", ACK));
            }
            return;
        }
        Upload u = uploads.get(nonEmpty(m, "upload_id"));
        if (u == null || u.data == null) {
            error(c, "attachment_rejected", "附件上传已失效，请重新上传。");
        } else if (type.equals("attachment_chunk")) {
            byte[] b;
            try {
                b = m.getInt("chunk_index") == u.next ? unb64u(m.getString("bytes_base64")) : null;
            } catch (IllegalArgumentException e) {
                b = new byte[0];
            }
            // Every chunk but the last is exactly CHUNK bytes, as the phone's progress check expects.
            if (b == null || b.length == 0 || b.length != Math.min(CHUNK, u.size - u.data.size())) {
                uploads.remove(u.id);
                if (b == null) error(c, "attachment_out_of_order", "附件分片顺序错误，请重新上传。");
                else error(c, "attachment_corrupt", "附件分片不完整，请重新上传。");
            } else {
                u.data.write(b);
                if (++u.next % ACK == 0 || u.data.size() == u.size) {
                    send(c, "attachment_progress", json("upload_id", u.id, "next_chunk_index", u.next, "received_bytes", u.data.size()));
                }
            }
        } else if (u.data.size() != u.size
                || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(u.data.toByteArray())).equals(u.sha)) {
            uploads.remove(u.id);
            error(c, "attachment_corrupt", "附件校验失败，请重新上传。");
        } else {
            u.data = null;
            send(c, "attachment_ready", json("upload_id", u.id, "attachment_id", u.id, "name", u.name, "size_bytes", u.size));
        }
    }

    private static String hex(int bytes) { return HexFormat.of().formatHex(random(bytes)); }

    private static String nonEmpty(JSONObject m, String key) throws Exception {
        if (m.getString(key).isEmpty()) throw new IllegalArgumentException(key);
        return m.getString(key);
    }

    private static int limit(JSONObject m) throws Exception {
        if (m.getInt("limit") < 1 || m.getInt("limit") > 200) throw new IllegalArgumentException("limit");
        return m.getInt("limit");
    }
}
