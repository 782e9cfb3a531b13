/*
 * Keeps one task's decrypted terminal view in memory: a screen string with its revision and event
 * cursor, plus older output (scrollback) that is stored separately. Screen events arrive either
 * whole through applyDirect or as base64 chunks that applyChunk puts back together in order, and
 * both paths end in apply. apply accepts a snapshot at any cursor, but accepts patches and status
 * events only at a higher cursor, and a patch only on the next revision. Scrollback arrives whole
 * or chunked and replaces the stored text, and getScreen joins it to the screen. reset must set a
 * non-empty task id first, because every event is ignored while the id is empty.
 */
package com.veltevia.console.e2ee;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 终端画面状态：明文只保存在内存中，分块缓冲用完即清零。
 * 不接受情形：空数据/无效游标/不连续增量（返回 needsSnapshot）。
 */
public final class E2eeTerminalState {

    /** 一次事件应用的结果。 */
    public static final class Update {
        /**
         * True when the screen, the running flag or the scrollback changed; status events set it
         * even though the screen text stays the same.
         */
        public final boolean changed;
        /** true 表示当前画面无法继续增量更新，需要重新获取快照。 */
        public final boolean needsSnapshot;
        /**
         * Set only by scrollbackChanged, that is, when the older output was replaced.
         */
        public final boolean preserveScrollAnchor;
        /**
         * Empty on success; correction and warning carry a short user-facing text.
         */
        public final String message;

        private Update(boolean changed, boolean needsSnapshot, boolean preserveScrollAnchor, String message) {
            this.changed = changed;
            this.needsSnapshot = needsSnapshot;
            this.preserveScrollAnchor = preserveScrollAnchor;
            this.message = message;
        }

        /**
         * Also returned for events that are ignored: another task's events, stale cursors, and
         * chunks that are still waiting for the rest of their set.
         */
        public static Update unchanged() {
            return new Update(false, false, false, "");
        }

        private static Update changed() {
            return new Update(true, false, false, "");
        }

        private static Update scrollbackChanged() {
            return new Update(true, false, true, "");
        }

        /**
         * Nothing was applied, and the current screen can no longer be patched until a snapshot
         * arrives.
         */
        private static Update correction(String message) {
            return new Update(false, true, false, message);
        }

        /**
         * Nothing was applied, but the screen remains valid; scrollback failures use this so they
         * never force a snapshot.
         */
        private static Update warning(String message) {
            return new Update(false, false, false, message);
        }
    }

    /**
     * Measured in UTF-16 units, as String.length() reports them, for both snapshots and patch
     * results.
     */
    private static final int MAX_SCREEN_UTF16_UNITS = 500_000;
    private static final int MAX_SCROLLBACK_UTF16_UNITS = 2_000_000;
    /**
     * Caps the decoded bytes of one reassembly, checked before each write. With 64 chunks of at
     * most 65,536 base64 characters, roughly 3 MiB could arrive, so this 2 MiB cap is the limit
     * that actually binds.
     */
    private static final int MAX_EVENT_BYTES = 2 * 1024 * 1024;
    private static final int MAX_CHUNKS = 64;

    /**
     * One screen event being reassembled, identified by cursor and chunkCount; nextIndex is the
     * only chunk index accepted next.
     */
    private static final class ChunkAssembly {
        private final long cursor;
        private final int chunkCount;
        private final WipingByteArrayOutputStream bytes = new WipingByteArrayOutputStream();
        private int nextIndex;

        private ChunkAssembly(long cursor, int chunkCount) {
            this.cursor = cursor;
            this.chunkCount = chunkCount;
        }
    }

    /**
     * Scrollback being reassembled, identified by task, chunk count and truncated flag.
     */
    private static final class ScrollbackAssembly {
        private final String taskId;
        private final int chunkCount;
        private final boolean truncated;
        private final WipingByteArrayOutputStream bytes = new WipingByteArrayOutputStream();
        private int nextIndex;

        private ScrollbackAssembly(String taskId, int chunkCount, boolean truncated) {
            this.taskId = taskId;
            this.chunkCount = chunkCount;
            this.truncated = truncated;
        }
    }

    /**
     * reset() alone only sets the count back to zero; wipe first zeroes the whole backing array,
     * including spare capacity.
     */
    private static final class WipingByteArrayOutputStream extends ByteArrayOutputStream {
        private void wipe() {
            Arrays.fill(buf, (byte) 0);
            reset();
        }
    }

    /**
     * An empty id means no task, so isCurrentTask rejects every event.
     */
    private String taskId = "";
    private String screen = "";
    private String scrollback = "";
    private boolean scrollbackTruncated;
    private long revision;
    /**
     * Highest accepted event cursor; a snapshot may also set it lower.
     */
    private long cursor;
    private boolean running;
    private ChunkAssembly chunks;
    private ScrollbackAssembly scrollbackChunks;

    /** 切换到新任务：清空全部派生状态，不沿用旧任务的 revision/画面。 */
    public synchronized void reset(String taskId) {
        // A null id becomes empty, which leaves the state rejecting all events.
        this.taskId = taskId == null ? "" : taskId;
        screen = "";
        scrollback = "";
        scrollbackTruncated = false;
        revision = 0;
        cursor = 0;
        running = false;
        clearChunks();
        clearScrollbackChunks();
    }

    public synchronized String getTaskId() {
        return taskId;
    }

    /**
     * Rebuilt on every call from the two strings, removing lines that appear in both.
     */
    public synchronized String getScreen() {
        return mergeScrollbackAndScreen(scrollback, screen);
    }

    public synchronized boolean hasScrollback() {
        return !scrollback.isEmpty();
    }

    public synchronized boolean isScrollbackTruncated() {
        return scrollbackTruncated;
    }

    public synchronized long getRevision() {
        return revision;
    }

    public synchronized long getCursor() {
        return cursor;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** 应用一条直接（未分块）的终端事件。 */
    public synchronized Update applyDirect(JSONObject event) {
        if (event == null) {
            return Update.correction("终端事件为空");
        }

        // Direct events use the key "event_type", while reassembled chunk payloads use
        // "eventType".
        return apply(
                event.optString("task_id", ""),
                event.optLong("cursor", -1),
                event.optString("event_type", ""),
                event.optJSONObject("data")
        );
    }

    /** 应用一块分块终端事件，收齐后按事件类型重组并应用。 */
    public synchronized Update applyChunk(JSONObject chunk) {
        if (chunk == null) {
            return Update.correction("终端分块事件为空");
        }

        String taskId = chunk.optString("task_id", "");
        long cursor = chunk.optLong("cursor", -1);
        int index = chunk.optInt("chunk_index", -1);
        int count = chunk.optInt("chunk_count", -1);
        String payload = chunk.optString("payload_base64", "");
        // Chunks from another task are dropped without touching the assembly in progress.
        if (!isCurrentTask(taskId)) {
            return Update.unchanged();
        }
        if (cursor < 0 || count < 1 || count > MAX_CHUNKS || index < 0 || index >= count
            || payload.isEmpty() || payload.length() > 65_536) {
            clearChunks();
            return Update.correction("终端分块事件无效");
        }

        byte[] bytes;
        try {
            // URL-safe alphabet without padding or line breaks; malformed input throws
            // IllegalArgumentException.
            bytes = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            clearChunks();
            return Update.correction("终端分块编码无效");
        }
        try {
        // Any mismatch discards the partial buffer, and only index 0 may start a new assembly.
        // Example: holding chunks 0 and 1 of 3 for cursor 9, chunk 0 of cursor 10 starts over,
        // while chunk 2 of cursor 10 gives a correction.
        if (chunks == null || chunks.cursor != cursor
            || chunks.chunkCount != count || chunks.nextIndex != index) {
            clearChunks();
            if (index != 0) {
                return Update.correction("终端分块顺序中断");
            }
            chunks = new ChunkAssembly(cursor, count);
        }
        if (chunks.bytes.size() + bytes.length > MAX_EVENT_BYTES) {
            clearChunks();
            return Update.correction("终端事件超过手机处理上限");
        }
        chunks.bytes.write(bytes, 0, bytes.length);
        chunks.nextIndex++;
        if (chunks.nextIndex < chunks.chunkCount) {
            return Update.unchanged();
        }

        // The copy is wiped in the finally block below, and clearChunks wipes the assembly buffer.
        byte[] assembled = chunks.bytes.toByteArray();
        clearChunks();
        try {
            JSONObject event = new JSONObject(decodeUtf8Strict(assembled));
            // Task and cursor come from the chunk envelope, not from the reassembled JSON.
            return apply(taskId, cursor, event.optString("eventType", ""), event.optJSONObject("data"));
        } catch (Exception e) {
            return Update.correction("终端分块事件无法解析");
        } finally {
            Arrays.fill(assembled, (byte) 0);
        }
        } finally {
            // Runs on every exit after decoding, including the early returns.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** 校验并直接替换较早终端输出，失败时保留当前画面。 */
    public synchronized Update applyScrollback(JSONObject snapshot) {
        // Scrollback failures return unchanged or a warning instead of a correction, so the screen
        // stays usable.
        if (snapshot == null) {
            return Update.unchanged();
        }

        if (!isCurrentTask(snapshot.optString("task_id", ""))) {
            return Update.unchanged();
        }

        String text = snapshot.optString("text", "");
        // Checked before clearScrollbackChunks, so an oversized whole snapshot leaves any chunked
        // assembly in progress untouched.
        if (text.length() > MAX_SCROLLBACK_UTF16_UNITS) {
            return Update.warning("终端较早输出超过手机处理上限");
        }
        clearScrollbackChunks();
        return replaceScrollback(text, snapshot.optBoolean("truncated", false));
    }

    /** 收齐后校验所属任务并 UTF-8 严格解码较早输出；失败时保留当前画面。 */
    public synchronized Update applyScrollbackChunk(JSONObject chunk) {
        if (chunk == null) {
            return Update.unchanged();
        }
        String taskId = chunk.optString("task_id", "");
        int index = chunk.optInt("chunk_index", -1);
        int count = chunk.optInt("chunk_count", -1);
        String payload = chunk.optString("payload_base64", "");
        boolean truncated = chunk.optBoolean("truncated", false);
        if (!isCurrentTask(taskId)) {
            return Update.unchanged();
        }
        if (count < 1 || count > MAX_CHUNKS || index < 0 || index >= count
            || payload.isEmpty() || payload.length() > 65_536) {
            clearScrollbackChunks();
            return Update.warning("终端较早输出分块无效");
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            clearScrollbackChunks();
            return Update.warning("终端较早输出编码无效");
        }
        try {
        // The truncated flag is part of the identity, so a flag change partway through forces a
        // restart from index 0.
        if (scrollbackChunks == null || !scrollbackChunks.taskId.equals(taskId)
            || scrollbackChunks.chunkCount != count || scrollbackChunks.truncated != truncated
            || scrollbackChunks.nextIndex != index) {
            clearScrollbackChunks();
            if (index != 0) {
                return Update.warning("终端较早输出分块顺序中断");
            }
            scrollbackChunks = new ScrollbackAssembly(taskId, count, truncated);
        }
        if (scrollbackChunks.bytes.size() + bytes.length > MAX_EVENT_BYTES) {
            clearScrollbackChunks();
            return Update.warning("终端较早输出超过手机处理上限");
        }
        scrollbackChunks.bytes.write(bytes, 0, bytes.length);
        scrollbackChunks.nextIndex++;
        if (scrollbackChunks.nextIndex < scrollbackChunks.chunkCount) {
            return Update.unchanged();
        }
        byte[] assembled = scrollbackChunks.bytes.toByteArray();
        // Read before clearScrollbackChunks sets the assembly to null.
        boolean finalTruncated = scrollbackChunks.truncated;
        clearScrollbackChunks();
        try {
            String text = decodeUtf8Strict(assembled);
            // Checked again after decoding, because each UTF-8 byte yields at most one UTF-16
            // unit. A 2,097,152-byte payload could therefore still exceed 2,000,000 units.
            if (text.length() > MAX_SCROLLBACK_UTF16_UNITS) {
                return Update.warning("终端较早输出超过手机处理上限");
            }
            return replaceScrollback(text, finalTruncated);
        } catch (CharacterCodingException e) {
            return Update.warning("终端较早输出不是有效文本");
        } finally {
            Arrays.fill(assembled, (byte) 0);
        }
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private Update apply(String taskId, long cursor, String eventType, JSONObject data) {
        if (!isCurrentTask(taskId)) {
            return Update.unchanged(); // 跨任务事件一律丢弃
        }

        // The message also covers a negative cursor and a missing data object.
        if (cursor < 0 || data == null) {
            return Update.correction("终端事件与当前任务不匹配");
        }

        // A snapshot is accepted even at a cursor lower than the stored one, and it sets the
        // cursor back to that value.
        if ("screen.snapshot".equals(eventType)) {
            String screen = data.optString("screen", "");
            long revision = data.optLong("revision", -1);
            if (revision < 0 || screen.length() > MAX_SCREEN_UTF16_UNITS)
                return Update.correction("终端快照无效或过大");
            this.screen = screen;
            this.revision = revision;
            this.cursor = cursor;
            // If "running" is absent, the current value is kept.
            running = data.optBoolean("running", running);
            clearChunks();
            return Update.changed();
        }

        // Applies only to non-snapshot events; skipping them leaves the state untouched.
        if (cursor <= this.cursor) {
            return Update.unchanged(); // 回退/重复游标忽略，不清空
        }

        if ("screen.patch".equals(eventType)) {
            long base = data.optLong("baseRevision", -1);
            long targetRevision = data.optLong("revision", -1);
            int start = data.optInt("start", -1);
            int deleteCount = data.optInt("deleteCount", -1);
            String insert = data.optString("insert", "");
            // screenLength 为负表示未提供，跳过长度校验。
            int screenLength = data.optInt("screenLength", -1);
            // Example: screen "abcdef" at revision 4, a patch with base 4, revision 5, start 2,
            // deleteCount 3 and insert "XY" gives "ab"+"XY"+"f" = "abXYf".
            if (base != revision || targetRevision != revision + 1
                || start < 0 || deleteCount < 0
                || start > screen.length()
                || deleteCount > screen.length() - start) {
                return Update.correction("终端增量与当前画面不连续");
            }
            // Computed in long so that a huge insert cannot wrap around before the limit check;
            // for the example, 6 - 3 + 2 = 5.
            long targetLength = (long) screen.length() - deleteCount + insert.length();
            if (targetLength > MAX_SCREEN_UTF16_UNITS
                || screenLength >= 0 && targetLength != screenLength) {
                return Update.correction("终端增量长度校验失败");
            }
            screen = new StringBuilder((int) targetLength)
                .append(screen, 0, start)
                .append(insert)
                .append(screen, start + deleteCount, screen.length())
                .toString();
            revision = targetRevision;
            this.cursor = cursor;
            running = data.optBoolean("running", running);
            return Update.changed();
        }

        if ("session.status".equals(eventType)) {
            this.cursor = cursor; // 状态事件也推进游标
            running = data.optBoolean("running", running);
            return Update.changed();
        }

        // Unknown event types still consume their cursor, so a later patch must carry a higher
        // one.
        this.cursor = cursor;
        return Update.unchanged();
    }

    private boolean isCurrentTask(String taskId) {
        // Also rejects an empty incoming id while no task is set.
        return !this.taskId.isEmpty() && this.taskId.equals(taskId);
    }

    private Update replaceScrollback(String scrollback, boolean truncated) {
        // Re-sending identical text and flag reports no change.
        if (this.scrollback.equals(scrollback) && scrollbackTruncated == truncated) {
            return Update.unchanged();
        }

        this.scrollback = scrollback;
        scrollbackTruncated = truncated;
        return Update.scrollbackChanged();
    }

    private void clearChunks() {
        if (chunks != null) {
            chunks.bytes.wipe();
            chunks = null;
        }
    }

    private void clearScrollbackChunks() {
        if (scrollbackChunks != null) {
            scrollbackChunks.bytes.wipe();
            scrollbackChunks = null;
        }
    }

    /**
     * With no line overlap, a newline is added only when neither side already has one at the seam:
     * "a" and "b" give "a\nb", while "a\n" and "b" give "a\nb".
     */
    private static String mergeScrollbackAndScreen(String scrollback, String screen) {
        if (scrollback.isEmpty()) {
            return screen;
        }

        if (screen.isEmpty()) {
            return scrollback;
        }
        // 去掉较早输出末尾与画面开头重复的整行。
        int overlap = maximumLineOverlap(scrollback, screen);
        if (overlap > 0) {
            return scrollback + screen.substring(overlap);
        }

        return scrollback.endsWith("\n") || screen.startsWith("\n")
            ? scrollback + screen
            : scrollback + "\n" + screen;
    }

    /**
     * Candidate overlap lengths are either the whole screen or the index of a newline in the
     * screen, and a match must begin a scrollback line, so only whole leading lines of the screen
     * are dropped. Example: scrollback "a\nb" and screen "b\nc" fail at length 3 and match at 1,
     * which gives "a\nb\nc".
     */
    private static int maximumLineOverlap(String scrollback, String screen) {
        int candidate = Math.min(scrollback.length(), screen.length());
        // When the screen is longer than the scrollback, the first candidate is the last screen
        // newline at or before the scrollback length, or -1 if there is none.
        if (candidate != screen.length()) {
            candidate = screen.lastIndexOf('\n', candidate);
        }
        while (candidate > 0) {
            int start = scrollback.length() - candidate;
            if ((start == 0 || scrollback.charAt(start - 1) == '\n')
                && scrollback.regionMatches(start, screen, 0, candidate)) {
                return candidate;
            }

            // Searching from candidate - 1 makes each candidate strictly smaller, and -1 ends the
            // loop.
            candidate = screen.lastIndexOf('\n', candidate - 1);
        }

        return 0;
    }

    /**
     * REPORT makes bad byte sequences throw CharacterCodingException instead of being replaced,
     * and a new decoder is created on every call.
     */
    private static String decodeUtf8Strict(byte[] bytes) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
    }
}
