/*
 * Connects a WebView-hosted Console page to the encrypted connection in both directions. Requests
 * arrive as JSON through postMessage and are checked by E2eeWebConsoleRequestValidator. Each one
 * then runs a LocalActions callback, closes the connection, or becomes a control message sent
 * through connection.sendControl, and every outcome is answered with a response object. Decrypted
 * envelopes and connection states travel the other way through receiveEnvelope and
 * emitConnectionState. All output funnels through emitJson, which re-checks isTrustedDocument,
 * caps the size and hands the page a Base64 string for the receiver function.
 */
package com.veltevia.console.e2ee;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge between the local Console document in a WebView and the encrypted
 * connection.
 *
 * <p>Callers report whether the current document is trusted by their WebView
 * policy; while it is not, the bridge refuses to expose either outgoing
 * controls or incoming Console events.</p>
 */
public final class E2eeWebConsoleBridge {

    /**
     * Implementations decide which document counts as trusted. The bridge asks on every incoming
     * request and again before every script it emits, so a document change between the two stops
     * the reply.
     */
    public interface TrustedWebView {
        /** Must return true only for the complete local Console document. */
        boolean isTrustedDocument();

        /** Evaluates the script in the trusted document and reports whether it was dispatched. */
        boolean evaluateJavascript(String script);
    }

    /** Native actions needed by the local Console. */
    public interface LocalActions {
        /** Select the given monitor session. */
        boolean selectMonitor(String sessionName);

        /** Record that the monitor for the given session has started. */
        boolean markMonitorStarted(String sessionName);

        /** Record that starting the monitor for the given session failed. */
        boolean markMonitorStartFailed(String sessionName);

        /** Re-establish the encrypted connection. */
        boolean reconnect();

        /** Copy user-visible text to the Android clipboard. */
        boolean copyText(String text);
    }

    public static final String JAVASCRIPT_OBJECT_NAME = "WoodoxMobileUi";
    /**
     * Function named in every emitted script; emitJson wraps the Base64 payload in a call to it.
     */
    public static final String JAVASCRIPT_RECEIVER = "window.WoodoxE2ee.receive";
    /**
     * Reported to the page as e2eeProtocol, and only in the success response to ui.ready.
     */
    public static final String E2EE_PROTOCOL = "woodox-e2ee/1";

    /**
     * Limit in bytes on the UTF-8 JSON before Base64 encoding, so the script string itself runs
     * about a third longer.
     */
    static final int MAX_CALLBACK_BYTES = 2_097_152;

    /**
     * Decrypted body types that receiveEnvelope passes on. Any other type, including a missing one
     * read as the empty string, is dropped.
     */
    private static final Set<String> FORWARDED_ENVELOPE_TYPES = immutableSet(
            "task_snapshot",
            "task_capabilities",
            "conversation_history_page",
            "managed_process_snapshot",
            "task_request_error",
            "agent_history_snapshot",
            "command_accepted",
            "terminal_event",
            "terminal_event_chunk",
            "terminal_scrollback",
            "terminal_scrollback_chunk",
            "attachment_upload_ready",
            "attachment_progress",
            "attachment_ready",
            "error");
    /**
     * States accepted by emitConnectionState; a state outside this set makes it return false
     * without emitting.
     */
    private static final Set<String> CONNECTION_STATES = immutableSet(
            "connecting", "handshaking", "waiting_approval", "connected",
            "reconnecting", "closed", "revoked");
    /**
     * Bound applied by normalizePublicMessage, counted in UTF-16 units of the output.
     */
    private static final int MAX_ERROR_MESSAGE_CHARS = 240;
    /**
     * Compared after containsForbiddenEventKey lowercases the key and strips everything but a-z
     * and 0-9, so each entry must be written in that form. For example, "Private_Key" and
     * "private-key" both become privatekey.
     */
    private static final Set<String> FORBIDDEN_EVENT_KEYS = immutableSet(
            "token", "guard", "password", "secret", "credential", "resumecredential",
            "recoverycredential", "privatekey", "devicesecret", "routesecret",
            "onetimeticket", "downloadtoken", "distributiontoken", "accesskey",
            "authorization", "cookie");

    private final E2eeConnection connection;
    private final TrustedWebView trustedWebView;
    private final LocalActions localActions;

    public E2eeWebConsoleBridge(
            E2eeConnection connection,
            TrustedWebView trustedWebView,
            LocalActions localActions) {
        // Fails fast, so later methods can use the three collaborators without null checks.
        if (connection == null || trustedWebView == null || localActions == null) {
            throw new IllegalArgumentException("connection, trustedWebView and localActions are required");
        }
        this.connection = connection;
        this.trustedWebView = trustedWebView;
        this.localActions = localActions;
    }

    /** Entry point for requests posted by the local Console document. */
    @JavascriptInterface
    public void postMessage(String requestJson) {
        // The local document can replace itself without changing the WebView or
        // bridge name.  Ignore messages from any later unexpected document.
        if (!trustedWebView.isTrustedDocument()) {
            return;
        }

        // Taken before validation so that a request the validator rejects can still be answered
        // with its id. An id that fails the pattern, or sits in unparseable JSON, yields "".
        String requestId = extractSafeRequestId(requestJson);
        try {
            E2eeWebConsoleRequestValidator.ValidatedRequest request =
                    E2eeWebConsoleRequestValidator.validate(requestJson);
            // Once validation succeeds, the validated id replaces the one extracted from the raw
            // text.
            requestId = request.getRequestId();

            // Local actions never reach the encrypted connection. A false return from the callback
            // becomes a failure response with code local_action_unavailable.
            if (E2eeWebConsoleRequestValidator.isLocalAction(request.getType())) {
                if (dispatchLocalAction(request)) {
                    emitResponse(requestId, request.getType(), true, null, null);
                } else {
                    emitResponse(requestId, request.getType(), false, "local_action_unavailable",
                            "当前页面已经离开，操作没有执行。");
                }
                return;
            }

            if ("connection.disconnect".equals(request.getType())) {
                // The success response is emitted before close is called. If close throws, the
                // generic catch adds a second, failed response with the same id.
                emitResponse(requestId, request.getType(), true, null, null);
                connection.close();
                return;
            }

            // For a type without a case, buildControlMessage throws E2eeException, which lands in
            // the invalid_request branch below.
            String controlMessage = buildControlMessage(request);
            // A false return from sendControl is reported as connection_unavailable and skips any
            // state re-emission.
            if (!connection.sendControl(controlMessage)) {
                emitResponse(requestId, request.getType(), false, "connection_unavailable",
                        "加密连接暂时不可用，请等待连接恢复后重试。");
                return;
            }
            emitResponse(requestId, request.getType(), true, null, null);
            // For types the validator marks, the current native state is pushed after the success
            // response so the page can reconcile its view.
            if (E2eeWebConsoleRequestValidator.reconcilesConnectionStateAfterDispatch(request.getType())) {
                emitCurrentConnectionState();
            }
        } catch (E2eeException validationFailure) {
            // The request type is blank here because validation may not have produced one. The
            // message text comes from the exception, bounded by safeErrorMessage.
            emitResponse(requestId, "", false, "invalid_request", safeErrorMessage(validationFailure));
        } catch (Exception unexpected) {
            // Any other exception gets a fixed message, so exception details never reach the page.
            emitResponse(requestId, "", false, "bridge_error",
                    "手机端没有处理这条请求。请重试。");
        }
    }

    /**
     * Only reached for types the validator classes as local actions. The default branch returns
     * false, which the caller reports as local_action_unavailable.
     */
    private boolean dispatchLocalAction(E2eeWebConsoleRequestValidator.ValidatedRequest request) {
        switch (request.getType()) {
            case "monitor.startFailed":
                return localActions.markMonitorStartFailed(request.stringValue("session"));
            case "ui.reconnect":
                return localActions.reconnect();
            case "ui.copyText":
                return localActions.copyText(request.stringValue("text"));
            case "monitor.started":
                return localActions.markMonitorStarted(request.stringValue("session"));
            case "monitor.select":
                return localActions.selectMonitor(request.stringValue("session"));
            default:
                return false;
        }
    }

    /**
     * Forward only an allowlisted decrypted envelope type, stripped of the
     * outer envelope and rejected if it carries a forbidden key.  Returns false
     * rather than propagating failures.
     */
    public boolean receiveEnvelope(JSONObject envelope) {
        if (envelope == null || !trustedWebView.isTrustedDocument()) {
            return false;
        }
        // Only body is read, so other fields of the outer envelope never reach the page.
        JSONObject body = envelope.optJSONObject("body");
        if (body == null) {
            return false;
        }
        String type = body.optString("type", "");
        JSONObject data = body.optJSONObject("data");
        // The forbidden-key scan walks every nested object and array in data, so one matching key
        // anywhere drops the whole event. An absent data object passes and is sent as an empty
        // object.
        if (!isForwardedEnvelopeType(type) || (data != null && containsForbiddenEventKey(data))) {
            return false;
        }
        try {
            // data is copied through a string round trip, so the emitted object shares no
            // structure with the caller's envelope.
            return emitJson(new JSONObject()
                    .put("kind", "event")
                    .put("type", type)
                    .put("data", data == null ? new JSONObject() : new JSONObject(data.toString())));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isForwardedEnvelopeType(String type) {
        return FORWARDED_ENVELOPE_TYPES.contains(type);
    }

    /** Emit a connection state with a bounded user-facing message. */
    public boolean emitConnectionState(String state, String message) {
        // Zero for both counters means neither attempt nor retryDelaySeconds appears in the event.
        return emitConnectionState(state, message, 0, 0);
    }

    /**
     * Converts the native enum name through the validator, passing null for a null native state. A
     * mapped state outside CONNECTION_STATES makes the emit return false.
     */
    private boolean emitCurrentConnectionState() {
        E2eeConnection.State nativeState = connection.getState();
        String publicState = E2eeWebConsoleRequestValidator.publicConnectionState(
                nativeState == null ? null : nativeState.name());
        return emitConnectionState(publicState,
                E2eeWebConsoleRequestValidator.publicConnectionMessage(publicState));
    }

    /** Emit a connection state update with bounded retry metadata. */
    public boolean emitConnectionState(String state, String message, int reconnectAttempt,
            int reconnectDelaySeconds) {
        // Example: attempt 3 with delay 4 passes, while delay 301 or attempt -1 returns false
        // before any JSON is built.
        if (!CONNECTION_STATES.contains(state)
                || reconnectAttempt < 0
                || reconnectAttempt > 1_000_000
                || reconnectDelaySeconds < 0
                || reconnectDelaySeconds > 300) {
            return false;
        }
        try {
            JSONObject data = new JSONObject()
                    .put("state", state)
                    .put("message", normalizePublicMessage(message));
            // Zero-valued counters are omitted rather than sent as 0.
            if (reconnectAttempt > 0) {
                data.put("attempt", reconnectAttempt);
            }
            if (reconnectDelaySeconds > 0) {
                data.put("retryDelaySeconds", reconnectDelaySeconds);
            }
            return emitJson(new JSONObject()
                    .put("kind", "event")
                    .put("type", "connection.state")
                    .put("data", data));
        } catch (Exception ignored) {
            return false;
        }
    }

    private String buildControlMessage(E2eeWebConsoleRequestValidator.ValidatedRequest request)
            throws Exception {
        // Both ui.ready and task.refresh ask for a task snapshot. Cases that pass getRequestId
        // along let the replies be matched to the page's request.
        switch (request.getType()) {
            case "ui.ready":
            case "task.refresh":
                return E2eeControlMessages.taskSnapshot();
            case "agentHistory.list":
                return E2eeControlMessages.agentHistory(request.stringValue("provider"),
                        request.intValue("limit"));
            case "agentHistory.resume":
                return E2eeControlMessages.resumeAgentHistory(request.stringValue("provider"),
                        request.stringValue("threadId"));
            case "task.capabilities":
                return E2eeControlMessages.taskCapabilities(
                        request.getRequestId(), request.stringValue("taskId"));
            case "process.snapshot":
                return E2eeControlMessages.managedProcessSnapshot(
                        request.getRequestId(), request.stringValue("taskId"),
                        request.intValue("limit"));
            case "conversation.history":
                return E2eeControlMessages.conversationHistory(request.getRequestId(),
                        request.stringValue("taskId"), request.optionalLongValue("before"),
                        request.intValue("limit"));
            case "process.tree":
                return E2eeControlMessages.managedProcessTree(
                        request.getRequestId(), request.stringValue("taskId"),
                        request.intValue("limit"));
            case "task.launch":
                return E2eeControlMessages.launchTask(request.stringValue("provider"),
                        request.stringValue("cwd"), request.stringValue("displayName"));
            case "task.open":
                return E2eeControlMessages.openTask(request.stringValue("taskId"));
            case "terminal.subscribe":
                return E2eeControlMessages.subscribeTerminal(request.stringValue("taskId"),
                        request.optionalLongValue("afterCursor"));
            case "terminal.unsubscribe":
                return E2eeControlMessages.unsubscribeTerminal(request.stringValue("taskId"));
            case "terminal.input":
                return E2eeControlMessages.terminalInput(
                        request.stringValue("taskId"), request.stringValue("text"));
            case "terminal.key":
                return E2eeControlMessages.terminalKey(
                        request.stringValue("taskId"), request.stringValue("key"));
            case "terminal.scrollback":
                return E2eeControlMessages.terminalScrollback(request.stringValue("taskId"));
            case "terminal.resize":
                return E2eeControlMessages.resizeTerminal(request.stringValue("taskId"),
                        request.intValue("columns"), request.intValue("rows"));
            case "prompt.submit":
                return E2eeControlMessages.submitPrompt(request.stringValue("taskId"),
                        request.stringValue("text"), request.stringListValue("attachmentIds"));
            case "attachment.begin":
                return E2eeControlMessages.beginAttachment(request.stringValue("taskId"),
                        request.stringValue("name"), request.longValue("sizeBytes"),
                        request.stringValue("sha256"));
            case "attachment.chunk":
                // The decoded chunk is overwritten with zeros in finally, after attachmentChunk
                // has built the message or thrown, so the plain bytes do not linger in this array.
                byte[] bytes = request.byteArrayValue("bytes");
                try {
                    return E2eeControlMessages.attachmentChunk(
                            request.stringValue("uploadId"), request.intValue("chunkIndex"), bytes);
                } finally {
                    if (bytes != null) {
                        Arrays.fill(bytes, (byte) 0);
                    }
                }
            case "attachment.commit":
                return E2eeControlMessages.commitAttachment(request.stringValue("uploadId"));
            case "task.stop":
                return E2eeControlMessages.stopTask(request.stringValue("taskId"));
            default:
                // Reached only for types that passed validation but have no case here; the caller
                // turns it into an invalid_request response.
                throw new E2eeException("请求类型不在允许列表中");
        }
    }

    /**
     * On success, data holds the request type, plus the connected flag and protocol label for
     * ui.ready. On failure, error holds a code (defaulting to bridge_error) and a normalized
     * message. The emit result is ignored.
     */
    private void emitResponse(String requestId, String requestType, boolean ok, String code, String message) {
        try {
            JSONObject response = new JSONObject()
                    .put("kind", "response")
                    .put("requestId", requestId == null ? "" : requestId)
                    .put("ok", ok);
            if (ok) {
                JSONObject data = new JSONObject().put("type", requestType);
                if ("ui.ready".equals(requestType)) {
                    // connected reflects the native state at the moment the response is built, not
                    // when the request arrived.
                    E2eeConnection.State nativeState = connection.getState();
                    data.put("connected", E2eeWebConsoleRequestValidator.isConnectedNativeState(
                            nativeState == null ? null : nativeState.name()));
                    data.put("e2eeProtocol", E2EE_PROTOCOL);
                }
                response.put("data", data);
            } else {
                response.put("error", new JSONObject()
                        .put("code", code == null ? "bridge_error" : code)
                        .put("message", normalizePublicMessage(message)));
            }
            emitJson(response);
        } catch (Exception ignored) {
            // JSON failures must not crash the caller.
        }
    }

    private boolean emitJson(JSONObject message) {
        // Trust is checked again because the document may have changed since the request arrived,
        // and because this path also carries events that have no request.
        if (message == null || !trustedWebView.isTrustedDocument()) {
            return false;
        }
        byte[] payload = null;
        try {
            // The size check applies to the raw UTF-8 bytes, before encoding.
            payload = callbackPayload(message).toString().getBytes(StandardCharsets.UTF_8);
            if (payload.length > MAX_CALLBACK_BYTES) {
                return false;
            }
            // URL_SAFE without padding or wrapping limits the output to letters, digits, '-' and
            // '_', so no quote, backslash or newline can end the string literal. For example,
            // three payload bytes become four characters.
            String base64 = Base64.encodeToString(payload, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            // The Base64 alphabet is intentionally JavaScript string-literal safe.
            return trustedWebView.evaluateJavascript(JAVASCRIPT_RECEIVER + "(\"" + base64 + "\");");
        } catch (RuntimeException ignored) {
            // A failing serialization or evaluate call must not crash the caller.
            return false;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (payload != null) {
                // The plain payload bytes are zeroed even when the size check or the evaluate call
                // fails; the Base64 string and script are not cleared this way.
                Arrays.fill(payload, (byte) 0);
            }
        }
    }

    /** Serialize a deep copy and add the mobile UI protocol label. */
    static JSONObject callbackPayload(JSONObject source) throws Exception {
        // Re-parsing the serialized form yields a copy, so adding protocol leaves the caller's
        // object unchanged. A top-level protocol key in the source is overwritten.
        JSONObject copy = new JSONObject(source.toString());
        return copy.put("protocol", "woodox-mobile-ui/1");
    }

    private static String extractSafeRequestId(String requestJson) {
        // Input over the validator's length limit is not parsed at all.
        if (requestJson == null || requestJson.length() > E2eeWebConsoleRequestValidator.MAX_REQUEST_CHARS) {
            return "";
        }
        try {
            Object value = new JSONObject(requestJson).opt("requestId");
            // The pattern allows 1 to 64 characters starting with a letter or digit. For example,
            // "req-1" passes, while "-x" or a numeric 42 gives "".
            if (value instanceof String && ((String) value).matches("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$")) {
                return (String) value;
            }
        } catch (Exception ignored) {
            // Unparseable input yields no request id.
        }
        return "";
    }

    private static String safeErrorMessage(E2eeException exception) {
        String message = exception == null ? "" : exception.getMessage();
        // A missing or empty exception message is replaced with a fixed default before
        // normalization.
        return normalizePublicMessage(message == null || message.isEmpty() ? "客户端请求参数无效。" : message);
    }

    private static String normalizePublicMessage(String value) {
        // Trimming first means a whitespace-only message also gets the fixed default.
        String source = value == null ? "" : value.trim();
        if (source.isEmpty()) {
            return "操作没有完成，请重试。";
        }
        // Drop control characters other than newline and bound the length.
        StringBuilder builder = new StringBuilder();
        // The loop stops once 240 units are built. Because whole code points are appended, a
        // surrogate pair added at length 239 ends the output at 241 units.
        for (int index = 0; index < source.length() && builder.length() < MAX_ERROR_MESSAGE_CHARS;) {
            int codePoint = source.codePointAt(index);
            // Example: "a\tb\nc" becomes "ab\nc", since tab and carriage return are ISO controls
            // and are dropped while newline is kept.
            if (!Character.isISOControl(codePoint) || codePoint == '\n') {
                builder.appendCodePoint(codePoint);
            }
            index += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    /**
     * Only key names are checked, never string values. Recursion reaches objects inside arrays and
     * objects at any depth, and any other value type returns false.
     */
    private static boolean containsForbiddenEventKey(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Example: "Device-Secret" normalizes to devicesecret and matches.
                String normalizedKey = key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if (FORBIDDEN_EVENT_KEYS.contains(normalizedKey) || containsForbiddenEventKey(object.opt(key))) {
                    return true;
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                if (containsForbiddenEventKey(array.opt(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Set<String> immutableSet(String... values) {
        // Duplicate arguments collapse into one entry, and the wrapper makes any later add throw
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
