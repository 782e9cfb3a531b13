/*
 * Reads up to four content-URI attachments one at a time, uploads each in chunks over an E2EE
 * control connection, and then sends one prompt that references every confirmed attachment. start
 * stores the run and queues the first read; peer envelopes routed through handleEnvelope then
 * drive each attachment through begin, upload_ready, chunk batches, progress, commit and
 * attachment_ready, which moves on to the next source or to the final submit. All mutable state
 * sits behind one lock, and each queued task captures a generation number and quits when it has
 * changed, so work left from a cancelled or failed run drops out. Listener callbacks are posted to
 * the main looper, and plaintext buffers are zero-filled once no longer needed.
 */
package com.veltevia.console.e2ee;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Uploads user-selected attachments as bounded E2EE chunks before one
 * submit_prompt references every attachment.
 */
public final class E2eeAttachmentTransfer {
    /**
     * start checks this against the list size.
     */
    public static final int MAX_ATTACHMENT_COUNT = 4;
    /**
     * 12 × 1024 × 1024 = 12,582,912 bytes; readBounded enforces it against the declared size and
     * again while streaming.
     */
    public static final long MAX_ATTACHMENT_BYTES = 12L * 1024L * 1024L;

    /**
     * Every callback is posted to the main looper. In onProgress, current is the zero-based index
     * of the attachment being handled and total is the source count.
     */
    public interface Listener {
        void onProgress(String message, int current, int total);
        void onSubmitted();
        void onFailed(String message);
    }

    /**
     * sizeBytes is the size declared before reading; when positive, readBounded requires the bytes
     * actually read to match it exactly. kind is not read anywhere in this class.
     */
    public static final class Source {
        public final Uri uri;
        public final String displayName;
        public final long sizeBytes;
        public final String kind;
        /**
         * Written only by handleReady once the peer confirms this upload; while it is empty,
         * isReady is false and submitPrompt refuses to submit.
         */
        private String attachmentId = "";

        public Source(Uri uri, String displayName, long sizeBytes, String kind) {
            this.uri = uri;
            this.displayName = displayName;
            this.sizeBytes = sizeBytes;
            this.kind = kind;
        }

        public boolean isReady() {
            return !attachmentId.isEmpty();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker means reads, chunk batches, commits and the submit run one at a time in
     * queue order. It is a daemon thread, so it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "woodox-e2ee-attachment");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards every mutable field below, including each Source.attachmentId write.
     */
    private final Object lock = new Object();
    private final ContentResolver resolver;

    private E2eeConnection connection;
    private List<Source> sources = Collections.emptyList();
    private String taskId = "";
    private String prompt = "";
    private Listener listener;
    /**
     * Index into sources of the attachment in progress; it reaches sources.size() once all are
     * confirmed.
     */
    private int activeIndex;
    /**
     * Bumped by start, cancel and fail. Each queued task compares it with the value it captured,
     * so stale work cannot act on a newer run.
     */
    private int generation;
    private boolean running;

    /**
     * Per-attachment upload state, cleared by resetActiveLocked. An empty id means no upload_ready
     * has been accepted yet.
     */
    private String activeUploadId = "";
    /**
     * Full plaintext of the current attachment; wipeActiveLocked zero-fills and drops it.
     */
    private byte[] activeBytes;
    private int chunkBytes;
    private int ackInterval;
    private int nextChunkIndex;
    /**
     * Set when a batch is taken and cleared by the next valid progress event, so two batches never
     * overlap.
     */
    private boolean batchInFlight;
    /**
     * Once set, no further batches are sent and no second commit is sent.
     */
    private boolean commitSent;

    public E2eeAttachmentTransfer(Context context) {
        // The application context is used so the resolver does not keep a shorter-lived context
        // reachable.
        resolver = context.getApplicationContext().getContentResolver();
    }

    public boolean isRunning() {
        synchronized (lock) { return running; }
    }

    /**
     * Throws on bad arguments or when a run is already active. The list is copied, but the Source
     * objects are shared, so confirmed ids are written into the caller's objects.
     */
    public void start(E2eeConnection connection, String taskId,
                      String prompt, List<Source> sources,
                      Listener listener) throws E2eeException {
        if (connection == null || taskId == null || taskId.isEmpty()
                || sources == null || sources.isEmpty()
                || sources.size() > MAX_ATTACHMENT_COUNT
                || listener == null) {
            throw new E2eeException("附件上传参数无效");
        }
        synchronized (lock) {
            if (running) throw new E2eeException("附件正在上传");
            this.connection = connection;
            this.taskId = taskId;
            this.prompt = prompt == null ? "" : prompt;
            this.sources = new ArrayList<>(sources);
            this.listener = listener;
            activeIndex = 0;
            running = true;
            generation += 1;
            resetActiveLocked();
        }
        notifyProgress("正在校验第 1 个附件…", 0);
        loadAndBegin(generation);
    }

    /**
     * Returns false for unknown types and for events the current state ignores. The handlers
     * return true when they consume an event, including when it ends the run.
     */
    public boolean handleEnvelope(String payloadType,
                                  JSONObject payload) {
        if (payloadType == null || payload == null) return false;
        switch (payloadType) {
            case "attachment_upload_ready":
                return handleUploadReady(payload);
            case "attachment_progress":
                return handleProgress(payload);
            case "attachment_ready":
                return handleReady(payload);
            default:
                return false;
        }
    }

    /**
     * While a run is active, only attachment-related codes are consumed; they end the run through
     * fail, using a default message when the user message is blank. Other codes return false for
     * the caller to handle.
     */
    public boolean handleError(String errorCode, String userMessage) {
        synchronized (lock) {
            if (!running) return false;
        }
        String code = errorCode == null ? "" : errorCode;
        if (!code.startsWith("attachment_")
                && !code.startsWith("invalid_attachment")
                && !"too_many_attachments".equals(code)
                && !"empty_attachment".equals(code)
                && !"wsl_bridge_unavailable".equals(code)
                && !"terminal_input_too_large".equals(code)
                && !"empty_prompt".equals(code)) return false;
        fail(userMessage == null || userMessage.trim().isEmpty()
                ? "附件没有上传完成，请重试。" : userMessage);
        return true;
    }

    public void connectionLost() {
        synchronized (lock) {
            if (!running) return;
        }
        // Does nothing when no run is active, because fail returns early when not running.
        fail("网络连接在附件上传时中断。连接恢复后请重新发送。");
    }

    /**
     * Ends the run without any listener callback. It also works when idle, and still bumps
     * generation so queued tasks quit.
     */
    public void cancel() {
        synchronized (lock) {
            generation += 1;
            running = false;
            wipeActiveLocked();
            resetActiveLocked();
            sources = Collections.emptyList();
            listener = null;
            connection = null;
            taskId = "";
            prompt = "";
        }
    }

    public void close() {
        cancel();
        // shutdownNow interrupts the worker and discards queued tasks.
        executor.shutdownNow();
    }

    /**
     * Runs on the worker: it reads and hashes the current source, publishes the bytes as
     * activeBytes, then sends a begin message with name, length and hex SHA-256. The peer answers
     * with attachment_upload_ready.
     */
    private void loadAndBegin(int expectedGeneration) {
        executor.execute(() -> {
            final Source source;
            synchronized (lock) {
                if (!running || generation != expectedGeneration
                        || activeIndex >= sources.size()) return;
                source = sources.get(activeIndex);
            }
            byte[] bytes = null;
            try {
                bytes = readBounded(source);
                String sha256 = sha256(bytes);
                synchronized (lock) {
                    if (!running || generation != expectedGeneration) {
                        // The run went stale during the read; the bytes were never published, so
                        // they are wiped here.
                        Arrays.fill(bytes, (byte) 0);
                        return;
                    }
                    activeBytes = bytes;
                }
                if (!send(E2eeControlMessages.beginAttachment(
                        taskId, source.displayName, bytes.length, sha256))) {
                    throw new E2eeException("附件上传请求没有发送成功");
                }
                notifyProgress("正在上传 " + source.displayName + "…", activeIndex);
            } catch (Exception exception) {
                if (bytes != null) {
                    synchronized (lock) {
                        // Once published as activeBytes, the buffer belongs to wipeActiveLocked,
                        // which fail calls, so it is only wiped here if not published.
                        if (bytes != activeBytes) Arrays.fill(bytes, (byte) 0);
                    }
                }
                // publicReadError passes the exception's own message through whenever it is
                // non-blank.
                fail(publicReadError(exception));
            }
        });
    }

    /**
     * Accepted once per attachment: it is ignored when no bytes are loaded or an id is already
     * set. Valid values are a 32-character lowercase hex id, chunk size 1 to 32,768, and interval
     * 1 to 32.
     */
    private boolean handleUploadReady(JSONObject payload) {
        int nextGeneration;
        synchronized (lock) {
            if (!running || activeBytes == null || !activeUploadId.isEmpty()) {
                return false;
            }
            String uploadId = payload.optString("upload_id", "");
            int chunk = payload.optInt("chunk_bytes", 0);
            int interval = payload.optInt("ack_interval", 0);
            if (!uploadId.matches("^[a-f0-9]{32}$") || chunk < 1
                    || chunk > 32_768 || interval < 1 || interval > 32) {
                fail("电脑返回了无效的附件上传参数。");
                return true;
            }
            activeUploadId = uploadId;
            chunkBytes = chunk;
            ackInterval = interval;
            nextChunkIndex = 0;
            batchInFlight = false;
            commitSent = false;
            nextGeneration = generation;
        }
        sendNextBatch(nextGeneration);
        return true;
    }

    /**
     * Each progress event must move next_chunk_index forward and report exactly the bytes those
     * chunks cover, capped at the file length. For example, with 70,000 bytes and 32,768-byte
     * chunks, next=2 requires 65,536 bytes, and next=3 requires min(70,000, 98,304) = 70,000.
     */
    private boolean handleProgress(JSONObject event) {
        final int nextGeneration;
        synchronized (lock) {
            if (!running || activeUploadId.isEmpty()) return false;
            String uploadId = event.optString("upload_id", "");
            int next = event.optInt("next_chunk_index", -1);
            long received = event.optLong("received_bytes", -1L);
            long expectedReceived = Math.min(
                    activeBytes.length, Math.max(0, next) * (long) chunkBytes);
            boolean valid = activeUploadId.equals(uploadId)
                    && next > nextChunkIndex && next <= 65_535
                    && received == expectedReceived;
            if (!valid) {
                fail("电脑返回的附件进度不连续，请重新上传。");
                return true;
            }
            nextChunkIndex = next;
            batchInFlight = false;
            nextGeneration = generation;
            // All bytes are acknowledged, so one commit is sent instead of another batch.
            // commitSent also makes any pending sendNextBatch return.
            if (received == activeBytes.length) {
                if (commitSent) return true;
                commitSent = true;
                final String committedUploadId = activeUploadId;
                // Queued rather than sent inline, because send must not run on the caller's thread
                // while the lock is held. If the run has ended, send returns false and fail
                // returns at once.
                executor.execute(() -> {
                    try {
                        if (!send(E2eeControlMessages.commitAttachment(
                                committedUploadId))) {
                            fail("附件提交请求没有发送成功。");
                        }
                    } catch (Exception exception) {
                        fail("附件提交请求无效。");
                    }
                });
                return true;
            }
        }
        sendNextBatch(nextGeneration);
        return true;
    }

    /**
     * The confirmation must echo the upload id, the source's display name and the byte length. It
     * then records the id, wipes the bytes and advances to the next source, or to submit when the
     * list is done.
     */
    private boolean handleReady(JSONObject event) {
        int nextGeneration;
        boolean complete;
        synchronized (lock) {
            if (!running || activeIndex >= sources.size()) return false;
            String attachmentId = event.optString("attachment_id", "");
            Source source = sources.get(activeIndex);
            boolean valid = attachmentId.equals(activeUploadId)
                    && source.displayName.equals(event.optString("name", ""))
                    && event.optLong("size_bytes", -1L) == activeBytes.length;
            if (!valid) {
                fail("电脑返回的附件信息无法验证。");
                return true;
            }
            source.attachmentId = attachmentId;
            wipeActiveLocked();
            resetActiveLocked();
            activeIndex += 1;
            complete = activeIndex >= sources.size();
            nextGeneration = generation;
            if (!complete) {
                // The lock is already held here, so the Locked variant is used.
                notifyProgressLocked("正在校验第 " + (activeIndex + 1)
                        + " 个附件…", activeIndex);
            }
        }
        if (complete) submitPrompt(nextGeneration);
        else loadAndBegin(nextGeneration);
        return true;
    }

    /**
     * Sends up to ackInterval chunks starting at nextChunkIndex, then waits for a progress event.
     * Example: 300,000 bytes, 32,768-byte chunks and interval 8. The first batch sends indices 0
     * to 7. After progress reports next=8, the second batch sends 8 and 9, where 9 covers bytes
     * 294,912 to 299,999. Index 10 starts at 327,680, past the end, so the loop stops.
     */
    private void sendNextBatch(int expectedGeneration) {
        executor.execute(() -> {
            final String uploadId;
            final byte[] bytes;
            final int next;
            final int interval;
            synchronized (lock) {
                if (!running || generation != expectedGeneration
                        || activeBytes == null || activeUploadId.isEmpty()
                        || batchInFlight || commitSent) return;
                batchInFlight = true;
                uploadId = activeUploadId;
                bytes = activeBytes;
                next = nextChunkIndex;
                interval = ackInterval;
            }
            try {
                for (int offset = 0; offset < interval; offset++) {
                    int index = next + offset;
                    int start = index * chunkBytes;
                    if (start >= bytes.length) break;
                    int end = Math.min(bytes.length, start + chunkBytes);
                    // Each chunk is copied so it can be zero-filled right after sending, while
                    // activeBytes stays intact for later batches.
                    byte[] part = Arrays.copyOfRange(bytes, start, end);
                    try {
                        if (!send(E2eeControlMessages.attachmentChunk(
                                uploadId, index, part))) {
                            throw new E2eeException("附件分片没有发送成功");
                        }
                    } finally {
                        Arrays.fill(part, (byte) 0);
                    }
                }
            } catch (Exception exception) {
                fail("附件分片没有发送成功，请检查网络后重试。");
            }
        });
    }

    /**
     * Collects ids in source order and sends one submit_prompt. On success it clears the run and
     * posts onSubmitted; on failure the whole run fails.
     */
    private void submitPrompt(int expectedGeneration) {
        executor.execute(() -> {
            List<String> attachmentIds = new ArrayList<>();
            synchronized (lock) {
                if (!running || generation != expectedGeneration) return;
                for (Source source : sources) {
                    if (!source.isReady()) {
                        fail("附件没有全部完成，请重试。");
                        return;
                    }
                    attachmentIds.add(source.attachmentId);
                }
            }
            try {
                if (!send(E2eeControlMessages.submitPrompt(
                        taskId, prompt, attachmentIds))) {
                    throw new E2eeException("消息没有发送成功");
                }
                final Listener completionListener;
                synchronized (lock) {
                    // Checked again after sending, because cancel or fail may have run during the
                    // send.
                    if (!running || generation != expectedGeneration) return;
                    running = false;
                    completionListener = listener;
                    listener = null;
                    connection = null;
                    sources = Collections.emptyList();
                    taskId = "";
                    prompt = "";
                }
                if (completionListener != null) {
                    mainHandler.post(completionListener::onSubmitted);
                }
            } catch (Exception exception) {
                fail("附件已上传，但消息没有发送成功。请重新选择附件后再试。");
            }
        });
    }

    /**
     * Only content: URIs are accepted. The declared size is checked before opening, and the real
     * size is enforced while streaming. The initial capacity is the declared size, or 32,768 when
     * it is unknown, capped at 12 MiB.
     */
    private byte[] readBounded(Source source) throws Exception {
        if (source.uri == null || !"content".equalsIgnoreCase(source.uri.getScheme())
                || source.sizeBytes > MAX_ATTACHMENT_BYTES) {
            throw new E2eeException("附件大小无效");
        }
        try (InputStream input = resolver.openInputStream(source.uri);
             WipingByteArrayOutputStream output =
                     new WipingByteArrayOutputStream(
                             (int) Math.min(source.sizeBytes > 0
                                     ? source.sizeBytes : 32_768,
                                     MAX_ATTACHMENT_BYTES))) {
            if (input == null) throw new E2eeException("无法读取附件");
            byte[] buffer = new byte[32_768];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                // Checked before writing, so the output never grows past the cap.
                if (total > MAX_ATTACHMENT_BYTES) {
                    Arrays.fill(buffer, (byte) 0);
                    throw new E2eeException("附件超过 12 MB");
                }
                output.write(buffer, 0, read);
            }
            Arrays.fill(buffer, (byte) 0);
            // toByteArray returns a separate array; closing the try block then zero-fills the
            // stream's internal buffer.
            byte[] bytes = output.toByteArray();
            // An empty result, or a length that differs from a positive declared size, is treated
            // as the file changing after it was picked.
            if (bytes.length == 0 || source.sizeBytes > 0
                    && bytes.length != source.sizeBytes) {
                Arrays.fill(bytes, (byte) 0);
                throw new E2eeException("附件在选择后发生了变化");
            }
            return bytes;
        }
    }

    /**
     * Produces 64 lowercase hex characters. The & 0xff keeps negative bytes to two digits, so
     * (byte) -1 prints as "ff" and not as a sign-extended value.
     */
    private String sha256(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        try {
            StringBuilder builder = new StringBuilder(64);
            for (byte value : digest) {
                builder.append(String.format(
                        Locale.ROOT, "%02x", value & 0xff));
            }
            return builder.toString();
        } finally {
            Arrays.fill(digest, (byte) 0);
        }
    }

    /**
     * Returns false without sending when the run has ended or there is no connection.
     */
    private boolean send(String controlMessage) {
        E2eeConnection currentConnection;
        synchronized (lock) {
            currentConnection = running ? connection : null;
        }
        return currentConnection != null
                && currentConnection.sendControl(controlMessage);
    }

    /**
     * Only the first call in a run has any effect. Because running is cleared under the lock, only
     * one of onFailed or onSubmitted is posted per run.
     */
    private void fail(String message) {
        final Listener failedListener;
        synchronized (lock) {
            if (!running) return;
            generation += 1;
            running = false;
            wipeActiveLocked();
            resetActiveLocked();
            failedListener = listener;
            listener = null;
            connection = null;
            taskId = "";
            prompt = "";
        }
        if (failedListener != null) {
            mainHandler.post(() -> failedListener.onFailed(message));
        }
    }

    private void notifyProgress(String message, int current) {
        synchronized (lock) { notifyProgressLocked(message, current); }
    }

    /**
     * The listener and total are read now, so the posted callback uses the values from the moment
     * of the call even if the run is cleared before it executes.
     */
    private void notifyProgressLocked(String message, int current) {
        Listener currentListener = listener;
        int total = sources.size();
        if (currentListener != null) {
            mainHandler.post(() -> currentListener.onProgress(
                    message, current, total));
        }
    }

    private void resetActiveLocked() {
        activeUploadId = "";
        chunkBytes = 0;
        ackInterval = 0;
        nextChunkIndex = 0;
        batchInFlight = false;
        commitSent = false;
    }

    private void wipeActiveLocked() {
        if (activeBytes != null) {
            Arrays.fill(activeBytes, (byte) 0);
            activeBytes = null;
        }
    }

    private String publicReadError(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty()
                ? "无法读取这个附件，请重新选择。" : message;
    }

    /**
     * close zero-fills the current internal buffer and resets the count, so closing via
     * try-with-resources wipes the bytes collected by readBounded.
     */
    private static final class WipingByteArrayOutputStream
            extends ByteArrayOutputStream {
        WipingByteArrayOutputStream(int initialSize) {
            super(initialSize);
        }

        @Override
        public void close() {
            Arrays.fill(buf, (byte) 0);
            reset();
        }
    }
}
