package com.veltevia.console.e2ee;

/** Pure recovery decisions for the local Android E2EE bridge. */
final class ReconnectPolicy {
    static final int MAX_DELAY_SECONDS = 30;

    private ReconnectPolicy() {
    }

    /** Retry only when reconnecting is enabled and a saved link is present. */
    static boolean shouldRetry(boolean reconnectEnabled, String link) {
        return reconnectEnabled && link != null && !link.isEmpty();
    }

    /** Saturates the retry counter at Integer.MAX_VALUE. */
    static int nextAttempt(int currentAttempt) {
        // Negative counts are treated as 0, so the next attempt is 1.
        return currentAttempt == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, currentAttempt) + 1;
    }

    /** Bounded 1, 2, 4, 8, 16, then 30 second cadence. */
    static int delaySeconds(int attempt) {
        // Attempts 1..5 give 1, 2, 4, 8, 16 seconds. Attempt 6 and later give 32, capped to 30.
        // The shift is held at 5, so it cannot overflow.
        return Math.min(MAX_DELAY_SECONDS, 1 << Math.min(5, Math.max(0, attempt - 1)));
    }

    /** Resume automatically only when reconnecting is enabled and no close was requested. */
    static boolean shouldAutoResume(boolean reconnectEnabled, boolean closeRequested) {
        return reconnectEnabled && !closeRequested;
    }
}
