/*
 * Reduces either a managed-task JSON object or a monitor-status JSON object to a Value holding a
 * running flag, a state among working, completed, failed and idle, and a hex-only revision token.
 */
package com.veltevia.console;

import org.json.JSONObject;

final class TaskMonitorTurnState {
    private TaskMonitorTurnState() {}

    /**
     * A null task gives an empty status and takes the default branch, so the id lookups never run
     * on null. Active statuses count as running but idle, with no revision.
     */
    static Value fromManagedTask(JSONObject task) {
        String status = task == null ? "" : task.optString("status", "");
        switch (status) {
            case "starting":
            case "running":
            case "stopping":
                return new Value(true, "idle", "");
            case "stopped":
                return new Value(true, "completed", revision(task.optString("id", "")));
            case "failed":
                return new Value(true, "failed", revision(task.optString("id", "")));
            default:
                return new Value(false, "idle", "");
        }
    }

    /**
     * Missing keys fall back to not running, idle and an empty revision.
     */
    static Value fromMonitorStatus(JSONObject status) {
        if (status == null) {
            return new Value(false, "idle", "");
        }
        return new Value(
            status.optBoolean("running", false),
            normalizeState(status.optString("state", "idle")),
            revision(status.optString("revision", ""))
        );
    }

    private static String normalizeState(String value) {
        // String.valueOf turns null into "null", which then maps to idle like any other unknown
        // value.
        String state = String.valueOf(value).trim();
        return "working".equals(state) || "completed".equals(state) || "failed".equals(state) ? state : "idle";
    }

    // Keeps only hex digits, capped at 64 characters.
    private static String revision(String value) {
        // Example: "ab-12-zz" becomes "ab12".
        String token = String.valueOf(value).replaceAll("[^a-fA-F0-9]", "");
        return token.length() > 64 ? token.substring(0, 64) : token;
    }

    static final class Value {
        final boolean running;
        final String state;
        final String revision;

        Value(boolean running, String state, String revision) {
            this.running = running;
            this.state = state;
            this.revision = revision;
        }
    }
}
