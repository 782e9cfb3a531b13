package com.veltevia.console.e2ee;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The encrypted connection to the paired desktop: a native session carried over a WebSocket to
 * the relay that the session names. Socket events are handled on the main thread.
 */
public final class E2eeConnection {
    public enum State { CONNECTING, HANDSHAKING, WAITING_APPROVAL, CONNECTED, RECONNECTING, CLOSED, REVOKED }

    /** Called on the main thread. */
    public interface Listener {
        void onStateChanged(State state, String message, int reconnectAttempt, int reconnectDelaySeconds);

        /** An opened envelope of a connected session, {"body": {"type", "data"}}. */
        void onEnvelope(JSONObject envelope);
    }

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final String PROFILE = "resume_profile";
    private static final String CREDENTIAL = "resume_credential";
    private static final String IDENTITY = "identity";
    private static final String CLOSE_REQUESTED = "close_requested";

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable retry = this::resume;
    private final Object sendLock = new Object();
    private Listener listener;
    private State state = State.CLOSED;
    private WebSocketClient socket;
    private long session;
    private boolean resuming;
    private boolean handshakeDone;
    private boolean reconnectEnabled = true;
    private int attempt;
    private String metadata = "";

    public E2eeConnection(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("e2ee_connection", Context.MODE_PRIVATE);
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized State getState() {
        return state;
    }

    /** The native session's metadata JSON (desktop name, route), or "" before a session. */
    public synchronized String getSessionMetadata() {
        return metadata;
    }

    /** Pairs with the desktop whose offer the link carries, opened with the opening key. */
    public synchronized void pair(String link, String openingKey) {
        mainHandler.removeCallbacks(retry);
        stopSocket();
        String identity = prefs.getString(IDENTITY, "");
        long newSession = NativeE2ee.nativeCreateSession(link, openingKey,
                identity.isEmpty() ? null : Base64.decode(identity, FLAGS));
        if (newSession == 0) {
            setState(State.CLOSED, "配对信息无法打开，请检查配对文本和开启密钥。");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit().remove(PROFILE).remove(CREDENTIAL)
                .putBoolean(CLOSE_REQUESTED, false);
        byte[] generated = NativeE2ee.nativeTakeGeneratedIdentity(newSession);
        if (generated != null) {
            editor.putString(IDENTITY, Base64.encodeToString(generated, FLAGS));
        }
        editor.apply();
        reconnectEnabled = true;
        attempt = 0;
        open(newSession, false);
    }

    /** Resumes a saved pairing unless the user closed it; returns whether it started. */
    public synchronized boolean resumeSaved() {
        if (!prefs.contains(PROFILE)
                || !ReconnectPolicy.shouldAutoResume(reconnectEnabled, prefs.getBoolean(CLOSE_REQUESTED, false))) {
            return false;
        }
        resume();
        return true;
    }

    /** The user asks to connect again now. */
    public synchronized void reconnect() {
        prefs.edit().putBoolean(CLOSE_REQUESTED, false).apply();
        mainHandler.removeCallbacks(retry);
        attempt = 0;
        resume();
    }

    /** Sends one control; true only when it was sealed and handed to the socket. */
    public boolean sendControl(String controlJson) {
        synchronized (sendLock) {
            WebSocketClient current;
            long currentSession;
            synchronized (this) {
                if (state != State.CONNECTED || socket == null) {
                    return false;
                }
                current = socket;
                currentSession = session;
            }
            byte[] frame = NativeE2ee.nativeSealControl(currentSession, controlJson);
            try {
                if (frame == null || !current.isOpen()) {
                    return false;
                }
                current.send(frame);
                return true;
            } catch (RuntimeException error) {
                return false;
            }
        }
    }

    /** A close asked for by the page or the user: no retry and no auto-resume until reconnect. */
    public synchronized void close() {
        prefs.edit().putBoolean(CLOSE_REQUESTED, true).apply();
        mainHandler.removeCallbacks(retry);
        stopSocket();
        setState(State.CLOSED, "");
    }

    /** The app goes away: the socket closes, the saved pairing stays for the next start. */
    public synchronized void shutdown() {
        listener = null;
        mainHandler.removeCallbacks(retry);
        stopSocket();
        state = State.CLOSED;
    }

    private synchronized void resume() {
        String profile = prefs.getString(PROFILE, "");
        long newSession = profile.isEmpty() ? 0
                : NativeE2ee.nativeCreateResumeSession(profile, Base64.decode(prefs.getString(CREDENTIAL, ""), FLAGS));
        if (newSession == 0) {
            setState(State.CLOSED, "没有可用的配对，请重新粘贴电脑的配对文本。");
            return;
        }
        open(newSession, true);
    }

    private void open(long newSession, boolean resume) {
        stopSocket();
        session = newSession;
        resuming = resume;
        handshakeDone = false;
        metadata = String.valueOf(NativeE2ee.nativeSessionMetadata(newSession));
        try {
            JSONObject info = new JSONObject(NativeE2ee.nativeSessionInfo(newSession));
            socket = newSocket(new URI(info.getString("relay") + "/" + info.getString("route")));
        } catch (Exception error) {
            stopSocket();
            setState(State.CLOSED, "配对信息里的中继地址无效。");
            return;
        }
        setState(State.CONNECTING, "");
        socket.connect();
    }

    private WebSocketClient newSocket(URI uri) {
        return new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mainHandler.post(() -> onSocketOpen(this));
            }

            @Override
            public void onMessage(String message) {
                // The relay speaks binary frames only.
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] frame = new byte[bytes.remaining()];
                bytes.get(frame);
                mainHandler.post(() -> onFrame(this, frame));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mainHandler.post(() -> onSocketLost(this));
            }

            @Override
            public void onError(Exception error) {
                // onClose follows every error.
            }
        };
    }

    private synchronized void onSocketOpen(WebSocketClient source) {
        if (source != socket) {
            return;
        }
        setState(State.HANDSHAKING, "");
        byte[] hello = NativeE2ee.nativeStartHandshake(session);
        if (hello == null) {
            source.close();
            return;
        }
        source.send(hello);
    }

    private synchronized void onFrame(WebSocketClient source, byte[] frame) {
        if (source != socket) {
            return;
        }
        if (!handshakeDone) {
            byte[] reply = NativeE2ee.nativeFinishHandshake(session, frame);
            if (reply == null) {
                source.close();
                return;
            }
            if (reply.length > 0) {
                source.send(reply);
            }
            handshakeDone = true;
            if (!resuming) {
                setState(State.WAITING_APPROVAL, "");
            }
            return;
        }
        JSONObject envelope;
        try {
            envelope = new JSONObject(NativeE2ee.nativeOpenEnvelope(session, frame));
        } catch (Exception unreadable) {
            return;
        }
        JSONObject body = envelope.optJSONObject("body");
        String type = body == null ? "" : body.optString("type", "");
        JSONObject data = body == null ? null : body.optJSONObject("data");
        if ("pairing_approved".equals(type) && data != null) {
            String profile = NativeE2ee.nativeCreateResumeProfile(session, data.optString("route", ""),
                    data.optString("server_id", ""), data.optLong("expires_at_millis", 0));
            if (profile != null) {
                prefs.edit().putString(PROFILE, profile)
                        .putString(CREDENTIAL, data.optString("resume_credential", "")).apply();
            }
            attempt = 0;
            setState(State.CONNECTED, "");
        } else if ("revoked".equals(type)) {
            reconnectEnabled = false;
            prefs.edit().remove(PROFILE).remove(CREDENTIAL).apply();
            stopSocket();
            setState(State.REVOKED, data == null ? "" : data.optString("message", ""));
        } else if (state == State.CONNECTED && listener != null) {
            // Posted, so the listener never runs while this connection is locked.
            Listener current = listener;
            mainHandler.post(() -> current.onEnvelope(envelope));
        }
    }

    private synchronized void onSocketLost(WebSocketClient source) {
        if (source != socket) {
            return;
        }
        stopSocket();
        if (!ReconnectPolicy.shouldAutoResume(reconnectEnabled, prefs.getBoolean(CLOSE_REQUESTED, false))
                || !ReconnectPolicy.shouldRetry(reconnectEnabled, prefs.getString(PROFILE, ""))) {
            setState(State.CLOSED, "与电脑的连接已断开。");
            return;
        }
        attempt = ReconnectPolicy.nextAttempt(attempt);
        int delay = ReconnectPolicy.delaySeconds(attempt);
        setState(State.RECONNECTING, "", attempt, delay);
        mainHandler.postDelayed(retry, delay * 1000L);
    }

    private void stopSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (session != 0) {
            NativeE2ee.nativeCloseSession(session);
            session = 0;
        }
    }

    private void setState(State newState, String message) {
        setState(newState, message, 0, 0);
    }

    private void setState(State newState, String message, int reconnectAttempt, int delaySeconds) {
        state = newState;
        Listener current = listener;
        if (current != null) {
            mainHandler.post(() -> current.onStateChanged(newState, message, reconnectAttempt, delaySeconds));
        }
    }
}
