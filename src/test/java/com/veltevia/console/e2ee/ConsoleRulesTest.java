/*
 * Checks the rules around page messages without any desktop. E2eeWebConsoleRequestValidator must
 * refuse unknown types, extra, blank or wrongly typed fields and values out of bounds, and give
 * typed values for accepted requests; it also maps native connection states to the page's names
 * and tells local actions apart. E2eeControlMessages must write snake_case JSON for the desktop
 * and throw on bad arguments. E2eeWebConsoleBridge must pass only allowed events to the page, and
 * nothing either way while the page is not trusted.
 */
package com.veltevia.console.e2ee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsoleRulesTest {
    private static String request(String type, String payload) {
        // Wraps a payload in a request with the fixed id r1; the payload is inserted raw, so it
        // may be any JSON, not only an object.
        return "{\"requestId\":\"r1\",\"type\":\"" + type + "\",\"payload\":" + payload + "}";
    }

    private static void refused(String requestJson) {
        // The request text is the assertion message, so a failure names the request that got
        // through.
        assertThrows(requestJson, E2eeException.class, () -> E2eeWebConsoleRequestValidator.validate(requestJson));
    }

    @Test
    public void validatorAcceptsOnlyKnownTypesWithTheirFieldsInBounds() throws Exception {
        // Refused: no payload, and an id starting with a hyphen.
        refused("{\"requestId\":\"-r\",\"type\":\"ui.ready\"}");
        // task.delete is not a known type.
        refused(request("task.delete", "{}"));
        // A payload must be an object, and an empty one may carry no extra field.
        refused(request("ui.ready", "[]"));
        refused(request("ui.ready", "{\"extra\":1}"));
        // A taskId of spaces counts as blank.
        refused(request("task.open", "{\"taskId\":\"  \"}"));
        // 4097 characters is too long for terminal input.
        refused(request("terminal.input", "{\"taskId\":\"t1\",\"text\":\"" + "x".repeat(4097) + "\"}"));
        // limit must be a positive whole number: 0 and 1.5 are both refused.
        refused(request("process.tree", "{\"taskId\":\"t1\",\"limit\":0}"));
        refused(request("process.tree", "{\"taskId\":\"t1\",\"limit\":1.5}"));
        // Five attachment ids are too many; the next line refuses a number as an id.
        refused(request("prompt.submit", "{\"taskId\":\"t1\",\"text\":\"\",\"attachmentIds\":[\"a\",\"b\",\"c\",\"d\",\"e\"]}"));
        refused(request("prompt.submit", "{\"taskId\":\"t1\",\"text\":\"\",\"attachmentIds\":[7]}"));
        // 12582913 is one byte over 12 MiB (12 × 1024 × 1024 = 12582912).
        refused(request("attachment.begin", "{\"taskId\":\"t1\",\"name\":\"a\",\"sizeBytes\":12582913,\"sha256\":\"x\"}"));
        // "*" is not base64, so the chunk's bytes cannot be decoded.
        refused(request("attachment.chunk", "{\"uploadId\":\"u\",\"chunkIndex\":0,\"bytes\":\"*\"}"));

        E2eeWebConsoleRequestValidator.ValidatedRequest history = E2eeWebConsoleRequestValidator.validate(
                request("conversation.history", "{\"taskId\":\"t1\",\"limit\":20}"));
        // An absent optional number reads as null, not 0.
        assertNull(history.optionalLongValue("before"));
        assertEquals(20, history.intValue("limit"));
        E2eeWebConsoleRequestValidator.ValidatedRequest chunk = E2eeWebConsoleRequestValidator.validate(
                request("attachment.chunk", "{\"uploadId\":\"u\",\"chunkIndex\":3,\"bytes\":\"AQID\"}"));
        // "AQID" decodes to the bytes 1, 2, 3.
        assertArrayEquals(new byte[] {1, 2, 3}, chunk.byteArrayValue("bytes"));
    }

    @Test
    public void connectionStatesMapToThePagesNames() {
        // Native upper-case names become the page's lower-case ones; null and LOST both map to
        // closed.
        assertEquals("waiting_approval", E2eeWebConsoleRequestValidator.publicConnectionState("WAITING_APPROVAL"));
        assertEquals("closed", E2eeWebConsoleRequestValidator.publicConnectionState(null));
        assertEquals("closed", E2eeWebConsoleRequestValidator.publicConnectionState("LOST"));
        assertTrue(E2eeWebConsoleRequestValidator.isConnectedNativeState("CONNECTED"));
        // monitor.startFailed is handled on the phone, while connection.disconnect is not a local
        // action.
        assertTrue(E2eeWebConsoleRequestValidator.isLocalAction("monitor.startFailed"));
        assertFalse(E2eeWebConsoleRequestValidator.isLocalAction("connection.disconnect"));
    }

    @Test
    public void buildersWriteSnakeCaseAndRefuseBadArguments() throws Exception {
        // A null before is left out of the JSON rather than written as null.
        JSONObject history = new JSONObject(E2eeControlMessages.conversationHistory("r1", "t1", null, 20));
        assertEquals("conversation_history", history.getString("type"));
        assertEquals("t1", history.getString("task_id"));
        assertFalse(history.has("before"));
        JSONObject prompt = new JSONObject(E2eeControlMessages.submitPrompt("t1", "",
                Collections.singletonList("0123456789abcdef0123456789abcdef")));
        assertEquals(1, prompt.getJSONArray("attachment_ids").length());

        byte[] bytes = {1, 2, 3};
        String chunk = E2eeControlMessages.attachmentChunk("0123456789abcdef0123456789abcdef", 0, bytes);
        // Chunk bytes go out as base64 under bytes_base64.
        assertEquals("AQID", new JSONObject(chunk).getString("bytes_base64"));

        // Delete is not an allowed key.
        assertThrows(E2eeException.class, () -> E2eeControlMessages.terminalKey("t1", "Delete"));
        assertThrows(E2eeException.class, () -> E2eeControlMessages.commitAttachment("ABC"));
        // A blank prompt with no attachments is refused, while an empty text with one attachment
        // passed above.
        assertThrows(E2eeException.class, () -> E2eeControlMessages.submitPrompt("t1", " ", new ArrayList<>()));
        // A size of 0 is refused even with a 64-character digest.
        assertThrows(E2eeException.class, () -> E2eeControlMessages.beginAttachment("t1", "a", 0, "0".repeat(64)));
        // 32769 bytes is over the 32768 a chunk may carry.
        assertThrows(E2eeException.class, () -> E2eeControlMessages.attachmentChunk("0".repeat(32), 0, new byte[32_769]));
    }

    @Test
    public void bridgeShowsOnlyAllowedEventsAndOnlyToATrustedPage() throws Exception {
        List<String> scripts = new ArrayList<>();
        // An array so that the anonymous TrustedWebView reads the value the test flips later.
        boolean[] trusted = {true};
        List<String> copied = new ArrayList<>();
        E2eeWebConsoleBridge bridge = new E2eeWebConsoleBridge(new E2eeConnection(RuntimeEnvironment.getApplication()),
                new E2eeWebConsoleBridge.TrustedWebView() {
                    @Override
                    public boolean isTrustedDocument() {
                        return trusted[0];
                    }

                    @Override
                    public boolean evaluateJavascript(String script) {
                        // Each script the bridge sends to the page is counted.
                        return scripts.add(script);
                    }
                }, new E2eeWebConsoleBridge.LocalActions() {
                    @Override
                    public boolean selectMonitor(String sessionName) {
                        return true;
                    }

                    @Override
                    public boolean markMonitorStarted(String sessionName) {
                        return true;
                    }

                    @Override
                    public boolean markMonitorStartFailed(String sessionName) {
                        return true;
                    }

                    @Override
                    public boolean reconnect() {
                        return true;
                    }

                    @Override
                    public boolean copyText(String text) {
                        return copied.add(text);
                    }
                });
        // pairing_approved is not an event the page may see.
        assertFalse(bridge.receiveEnvelope(new JSONObject("{\"body\":{\"type\":\"pairing_approved\",\"data\":{}}}")));
        // A task carrying a Resume-Credential field keeps the whole snapshot from the page.
        assertFalse(bridge.receiveEnvelope(new JSONObject(
                "{\"body\":{\"type\":\"task_snapshot\",\"data\":{\"tasks\":[{\"Resume-Credential\":\"x\"}]}}}")));
        assertTrue(bridge.receiveEnvelope(new JSONObject("{\"body\":{\"type\":\"task_snapshot\",\"data\":{\"tasks\":[]}}}")));
        // Only the empty snapshot reached the page.
        assertEquals(1, scripts.size());

        trusted[0] = false;
        // With the page untrusted, its copy request does nothing and the next event is not
        // delivered.
        bridge.postMessage(request("ui.copyText", "{\"text\":\"x\"}"));
        assertFalse(bridge.receiveEnvelope(new JSONObject("{\"body\":{\"type\":\"task_snapshot\",\"data\":{}}}")));
        assertEquals(1, scripts.size());
        assertTrue(copied.isEmpty());
    }
}
