// Stand-in for the native library that NativeE2ee loads; Robolectric runs it in place of the natives.
package com.veltevia.console.stubs;

import com.veltevia.console.e2ee.NativeE2ee;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** X25519, HKDF-SHA256 and AES-256-GCM from the JDK. The public helpers also serve DesktopStandIn. */
@Implements(NativeE2ee.class)
public class ShadowNativeE2ee {
    private static final SecureRandom RANDOM = new SecureRandom();
    // The JDK's own providers: under Robolectric Conscrypt comes first, and its X25519 keys don't mix with SunEC's.
    private static final String EC = "SunEC", JCE = "SunJCE";
    private static final Map<Long, S> SESSIONS = new HashMap<>();
    private static long counter;

    private static final class S {
        JSONObject peer; // the opened offer or the resume profile
        String idPub;
        byte[] identity, generated, secret, nonce, out, in;
        KeyPair eph;
        long seqOut;
        final long[] seqIn = new long[1];
    }

    private interface Op<T> { T run(S s) throws Exception; }

    /** A JSON object from key/value pairs, null values left out. */
    public static JSONObject json(Object... kv) {
        try {
            JSONObject j = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
            return j;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String b64u(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    public static byte[] unb64u(String s) { return Base64.getUrlDecoder().decode(s); }
    public static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    public static String str(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    public static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** HMAC-SHA256; also HKDF-extract(salt = key, ikm). An empty key stands for HashLen zeros (RFC 5869). */
    public static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256", JCE);
        mac.init(new SecretKeySpec(key.length == 0 ? new byte[32] : key, "HmacSHA256"));
        for (byte[] p : parts) mac.update(p);
        return mac.doFinal();
    }

    public static byte[] expand(byte[] prk, String info, int len) throws Exception {
        byte[] out = new byte[len], t = new byte[0];
        for (int i = 0, n = 1; i < len; i += t.length, n++) {
            t = hmac(prk, t, utf8(info), new byte[] {(byte) n});
            System.arraycopy(t, 0, out, i, Math.min(t.length, len - i));
        }
        return out;
    }

    private static byte[] hkdf(byte[] salt, byte[] ikm, String info, int len) throws Exception {
        return expand(hmac(salt, ikm), info, len);
    }

    public static byte[] offerKey(String openingKey) throws Exception { return hkdf(new byte[0], utf8(openingKey), "pair-offer", 32); }

    /** AES-256-GCM: seal gives nonce(12) || ciphertext-with-tag, open gives the plaintext or null. */
    public static byte[] seal(byte[] key, byte[] plain, byte[] aad) throws Exception {
        byte[] nonce = random(12);
        return concat(nonce, gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain));
    }

    private static byte[] open(byte[] key, byte[] sealed, byte[] aad) {
        try {
            return gcm(Cipher.DECRYPT_MODE, key, Arrays.copyOf(sealed, 12), aad).doFinal(sealed, 12, sealed.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher gcm(int mode, byte[] key, byte[] nonce, byte[] aad) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", JCE);
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        if (aad != null) c.updateAAD(aad);
        return c;
    }

    /** Frame {"seq":n,"ciphertext":b64u(seal)} with AAD = the decimal seq. */
    public static byte[] sealFrame(byte[] key, long seq, String plain) throws Exception {
        return utf8(json("seq", seq, "ciphertext", b64u(seal(key, utf8(plain), utf8("" + seq)))).toString());
    }

    /** Opens a frame whose seq is above lastSeq[0], then advances it; null on any failure. */
    public static String openFrame(byte[] key, byte[] frame, long[] lastSeq) {
        try {
            JSONObject f = new JSONObject(str(frame));
            long seq = f.getLong("seq");
            byte[] p = open(key, unb64u(f.getString("ciphertext")), utf8("" + seq));
            if (p == null || seq <= lastSeq[0]) return null;
            lastSeq[0] = seq;
            return str(p);
        } catch (Exception e) {
            return null;
        }
    }

    public static KeyPair newKeyPair() throws Exception { return KeyPairGenerator.getInstance("X25519", EC).generateKeyPair(); }

    public static PublicKey publicKey(String x509) throws Exception {
        return KeyFactory.getInstance("X25519", EC).generatePublic(new X509EncodedKeySpec(unb64u(x509)));
    }

    public static byte[] agree(PrivateKey own, PublicKey peer) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("XDH", EC);
        ka.init(own);
        ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    /** Checks the identity key pair and the desktop key, then registers the session. */
    private static long add(S s, byte[] identity) throws Exception {
        JSONObject id = new JSONObject(str(identity));
        KeyFactory.getInstance("X25519", EC).generatePrivate(new PKCS8EncodedKeySpec(unb64u(id.getString("private"))));
        publicKey(s.idPub = id.getString("public"));
        publicKey(s.peer.getString("desktop_public_key"));
        for (String k : new String[] {"relay", "route", "server_id"}) if (s.peer.getString(k).isEmpty()) return 0;
        s.identity = identity.clone();
        synchronized (ShadowNativeE2ee.class) {
            SESSIONS.put(++counter, s);
            return counter;
        }
    }

    /** Runs op on the session under its lock; null for an unknown session or on any failure. */
    private static <T> T with(long h, Op<T> op) {
        S s;
        synchronized (ShadowNativeE2ee.class) { s = SESSIONS.get(h); }
        if (s == null) return null;
        try {
            synchronized (s) { return op.run(s); }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Robolectric runs this empty method in place of NativeE2ee's own static initializer, so none
     * of that class's static setup happens under test.
     */
    @Implementation
    protected static void __staticInitializer__() {} // no library to load

    @Implementation
    public static long nativeCreateSession(String shareLink, String openingKey, byte[] identity) {
        try {
            byte[] plain = open(offerKey(openingKey), unb64u(shareLink.substring(shareLink.indexOf('#') + 1)), null);
            S s = new S();
            s.peer = new JSONObject(str(plain));
            if (s.peer.getString("ticket").isEmpty()) return 0;
            if (identity == null) {
                KeyPair kp = newKeyPair();
                s.generated = identity = utf8(json("private", b64u(kp.getPrivate().getEncoded()),
                        "public", b64u(kp.getPublic().getEncoded())).toString());
            }
            return add(s, identity);
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    public static long nativeCreateResumeSession(String profileJson, byte[] resumeSecret) {
        try {
            S s = new S();
            s.peer = new JSONObject(profileJson);
            if (resumeSecret.length == 0 || s.peer.getLong("expires_at_millis") < System.currentTimeMillis()) return 0;
            s.secret = resumeSecret.clone();
            return add(s, unb64u(s.peer.getString("identity")));
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    public static byte[] nativeStartHandshake(long session) {
        return with(session, s -> {
            s.eph = newKeyPair();
            s.nonce = random(16);
            s.out = s.in = null;
            return utf8(json("type", "hello", "route", s.peer.getString("route"),
                    "ephemeral_public_key", b64u(s.eph.getPublic().getEncoded()), "nonce", b64u(s.nonce)).toString());
        });
    }

    @Implementation
    public static byte[] nativeFinishHandshake(long session, byte[] response) {
        return with(session, s -> {
            JSONObject w = new JSONObject(str(response));
            if (s.out != null || !"welcome".equals(w.getString("type"))) return null;
            byte[] prk = hmac(concat(s.nonce, unb64u(w.getString("nonce"))),
                    agree(s.eph.getPrivate(), publicKey(s.peer.getString("desktop_public_key"))));
            byte[] in = expand(prk, "e2ee/1 desktop to phone", 32), proof = open(in, unb64u(w.getString("proof")), null);
            if (proof == null || !"welcome".equals(str(proof))) return null;
            s.in = in;
            s.out = expand(prk, "e2ee/1 phone to desktop", 32);
            s.seqOut = s.seqIn[0] = 0;
            return sealFrame(s.out, ++s.seqOut, json("type", "client_finished", "identity_public_key", s.idPub,
                    s.secret != null ? "resume_credential" : "ticket", s.secret != null ? b64u(s.secret) : s.peer.getString("ticket")).toString());
        });
    }

    @Implementation
    public static byte[] nativeSealControl(long session, String controlJson) {
        return with(session, s -> s.out == null ? null : sealFrame(s.out, ++s.seqOut, controlJson));
    }

    @Implementation
    public static String nativeOpenEnvelope(long session, byte[] envelopeJson) {
        return with(session, s -> s.in == null ? null : openFrame(s.in, envelopeJson, s.seqIn));
    }

    @Implementation
    public static String nativeCreateResumeProfile(long session, String relayRoute, String serverId, long expiresAtMillis) {
        return with(session, s -> relayRoute.isEmpty() || serverId.isEmpty() ? null
                : json("relay", s.peer.getString("relay"), "route", relayRoute, "server_id", serverId,
                        "desktop_public_key", s.peer.getString("desktop_public_key"), "desktop_name", s.peer.optString("desktop_name", ""),
                        "expires_at_millis", expiresAtMillis, "identity", b64u(s.identity)).toString());
    }

    @Implementation
    public static String nativeSessionInfo(long session) {
        return with(session, s -> json("relay", s.peer.getString("relay"), "route", s.peer.getString("route"),
                "server_id", s.peer.getString("server_id")).toString());
    }

    @Implementation
    public static String nativeSessionMetadata(long session) {
        return with(session, s -> json("desktop_name", s.peer.optString("desktop_name", ""), "route", s.peer.getString("route")).toString());
    }

    @Implementation
    public static byte[] nativeTakeGeneratedIdentity(long session) {
        return with(session, s -> {
            byte[] g = s.generated;
            s.generated = null;
            return g;
        });
    }

    @Implementation
    public static void nativeCloseSession(long session) {
        synchronized (ShadowNativeE2ee.class) { SESSIONS.remove(session); }
    }
}
