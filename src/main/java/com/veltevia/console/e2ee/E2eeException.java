package com.veltevia.console.e2ee;

/** A refused E2EE operation; the message is user-facing text. */
public final class E2eeException extends Exception {
    public E2eeException(String message) {
        super(message);
    }
}
