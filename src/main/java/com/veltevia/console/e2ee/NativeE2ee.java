/*
 * Declares the JNI entry points of a native library that holds E2EE sessions. The create methods
 * return a long handle, which every other method takes as its first argument, ending with
 * nativeCloseSession.
 */
package com.veltevia.console.e2ee;

/** Thin JNI surface of the native E2EE library. */
public final class NativeE2ee {
    static {
        // Runs once, when the class is first initialized; a library that cannot be loaded surfaces
        // there as UnsatisfiedLinkError.
        System.loadLibrary("woodox_mobile");
    }

    private NativeE2ee() {
    }

    public static native long nativeCreateSession(String shareLink, String openingKey, byte[] identity);
    public static native long nativeCreateResumeSession(String profileJson, byte[] resumeSecret);
    public static native byte[] nativeStartHandshake(long session);
    public static native byte[] nativeFinishHandshake(long session, byte[] response);
    public static native byte[] nativeSealControl(long session, String controlJson);
    public static native String nativeOpenEnvelope(long session, byte[] envelopeJson);
    public static native String nativeCreateResumeProfile(
            long session, String relayRoute, String serverId, long expiresAtMillis);
    public static native String nativeSessionInfo(long session);
    public static native String nativeSessionMetadata(long session);
    public static native byte[] nativeTakeGeneratedIdentity(long session);
    public static native void nativeCloseSession(long session);
}
