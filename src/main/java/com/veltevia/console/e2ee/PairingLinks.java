package com.veltevia.console.e2ee;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizes the bounded shape of a pairing link in text. */
public final class PairingLinks {
    private static final int MAX_INPUT_CHARS = 32 * 1024;
    /**
     * Case-insensitivity also covers the scheme and "pair". The match is unanchored, so the link
     * may sit inside other text; the fragment is 20..16384 base64url chars.
     */
    private static final Pattern LINK = Pattern.compile(
            "woodox://pair#[A-Za-z0-9_-]{20,16384}", Pattern.CASE_INSENSITIVE);

    private PairingLinks() {
    }

    /** Returns the first pairing link found in bounded input, or an empty string. */
    public static String find(String text) {
        String trimmed = text == null ? "" : text.trim();
        // Text over 32768 chars after trimming is rejected without scanning.
        if (trimmed.isEmpty() || trimmed.length() > MAX_INPUT_CHARS) {
            return "";
        }
        Matcher matcher = LINK.matcher(trimmed);
        return matcher.find() ? matcher.group() : "";
    }

    public static boolean contains(String text) {
        return !find(text).isEmpty();
    }
}
