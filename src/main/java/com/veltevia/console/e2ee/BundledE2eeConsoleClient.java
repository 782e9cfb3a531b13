/*
 * Serves a fixed set of bundled asset files under the appassets origin to a WebView, and lets that
 * WebView load only one exact start URL. Every intercepted request goes through serve, which
 * checks scheme, host, port, user info and path against an allowlist, then returns the file or an
 * empty 403 with the same restrictive headers. Trust in the main document is held in three
 * volatile fields that only onPageCommitVisible sets, for the expected start URL. Page starts,
 * history changes to other URLs, main-frame errors and explicit calls clear that trust, and
 * callers check isTrustedMainDocument before relying on a WebView's content.
 */
package com.veltevia.console.e2ee;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BundledE2eeConsoleClient extends WebViewClient {
    /**
     * The host in this origin must match the literal that isTrustedAssetUri compares against, or
     * no request would be served.
     */
    public static final String JAVASCRIPT_ORIGIN = "https://appassets.androidplatform.net";

    private static final String INDEX_PATH = "/assets/index.html";
    /**
     * Sent on every response, errors included: scripts, styles and fonts may come only from this
     * origin, images may also be data or blob URLs, and network connections, frames, workers and
     * plugins are all refused.
     */
    private static final String CONTENT_SECURITY_POLICY = "default-src 'none'; "
        + "script-src 'self'; "
        + "style-src 'self'; "
        + "img-src 'self' data: blob:; "
        + "font-src 'self'; "
        + "connect-src 'none'; "
        + "media-src 'none'; "
        + "object-src 'none'; "
        + "base-uri 'none'; "
        + "form-action 'none'; "
        + "frame-src 'none'; "
        + "worker-src 'none'";
    /**
     * Keyed by URL path. Its key set also limits which paths isTrustedAssetUri accepts, so an
     * unlisted path is answered with 403.
     */
    private static final Map<String, Asset> ALLOWED_ASSETS = createAllowedAssets();

    private final AssetManager assets;
    private final String expectedStartUrl;
    private final ErrorListener errorListener;
    /**
     * These fields are volatile because intercept callbacks and isTrustedMainDocument may run on
     * threads other than the main thread.
     */
    private volatile boolean trustedMainDocument;
    private volatile String trustedMainDocumentUrl = "";
    private volatile WebView trustedMainView;

    public BundledE2eeConsoleClient(AssetManager assets, String expectedStartUrl, ErrorListener errorListener) {
        // A null URL becomes "", which fails the start-page check, so construction requires the
        // exact start-page form.
        if (assets == null || !isTrustedStartPage(Uri.parse(expectedStartUrl == null ? "" : expectedStartUrl))) {
            throw new IllegalArgumentException("a valid bundled console start URL is required");
        }
        this.assets = assets;
        this.expectedStartUrl = expectedStartUrl;
        this.errorListener = errorListener;
    }

    /**
     * For example, " 1.2 beta" is trimmed and encoded to give
     * .../assets/index.html?appVersion=1.2%20beta, and null gives an empty appVersion value.
     */
    public static String startUrl(String appVersion) {
        String safeVersion = appVersion == null ? "" : appVersion.trim();
        return JAVASCRIPT_ORIGIN + INDEX_PATH + "?appVersion=" + Uri.encode(safeVersion);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the load. Subframes, null requests and any main-frame URL whose
        // string differs from expectedStartUrl are all refused.
        return request == null || !request.isForMainFrame() || !isExpectedStartPage(request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The legacy overload has no frame information, so every URL must be the exact start page.
        return !isExpectedStartPage(Uri.parse(url == null ? "" : url));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Trust is dropped when any load begins, so a new document is untrusted until it commits.
        invalidateTrustedDocument();
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        Uri currentUrl = Uri.parse(url == null ? "" : url);
        // This is the only place where trust is granted. It records which WebView holds it so that
        // other views cannot inherit it.
        if (view != null && isExpectedStartPage(currentUrl)) {
            trustedMainView = view;
            trustedMainDocumentUrl = expectedStartUrl;
            trustedMainDocument = true;
            return;
        }
        invalidateTrustedDocument();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Trust is bound to one WebView and the expected start URL; any other
        // URL reported here only invalidates, never grants trust.
        if (view != trustedMainView || expectedStartUrl.equals(url)) {
            return;
        }
        invalidateTrustedDocument();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A non-null response is always returned, so no request falls through to the network.
        return serve(request == null ? null : request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return serve(Uri.parse(url == null ? "" : url));
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored here; only a failed main document is fatal.
        if (request != null && request.isForMainFrame()) {
            invalidateTrustedDocument();
            notifyFatal("手机控制台资源没有加载成功。请重新打开 App；如果仍然出现，请重新安装完整 APK。");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Without frame information, every error reported here is treated as fatal.
        invalidateTrustedDocument();
        notifyFatal("手机控制台资源没有加载成功。请重新打开 App；如果仍然出现，请重新安装完整 APK。");
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request != null && request.isForMainFrame()) {
            invalidateTrustedDocument();
            notifyFatal("当前 APK 缺少完整的手机控制台资源，请重新安装完整 APK。");
        }
    }

    public boolean isTrustedMainDocument(WebView view) {
        // All four recorded facts must agree before the live URL is checked.
        if (!trustedMainDocument || view == null || view != trustedMainView
            || !expectedStartUrl.equals(trustedMainDocumentUrl)) {
            return false;
        }
        // The WebView's current URL is only checked on the main thread;
        // elsewhere the recorded trust state is used as is.
        if (Looper.myLooper() == Looper.getMainLooper() && !expectedStartUrl.equals(view.getUrl())) {
            invalidateTrustedDocument();
            return false;
        }
        return true;
    }

    /**
     * Clearing the URL to "" also makes the URL comparison fail if another thread reads the fields
     * midway through.
     */
    public void invalidateTrustedDocument() {
        trustedMainDocument = false;
        trustedMainDocumentUrl = "";
        trustedMainView = null;
    }

    private WebResourceResponse serve(Uri uri) {
        if (!isTrustedAssetUri(uri)) {
            return response("text/plain", 403, "Forbidden", new ByteArrayInputStream(new byte[0]));
        }
        Asset asset = ALLOWED_ASSETS.get(uri.getPath());
        if (asset == null) {
            return response("text/plain", 404, "Not Found", new ByteArrayInputStream(new byte[0]));
        }
        try {
            // The returned stream is handed to the WebView in the response. fileName is relative
            // to the assets root.
            return response(asset.mimeType, 200, "OK", assets.open(asset.fileName));
        } catch (IOException error) {
            byte[] body = "missing bundled asset".getBytes(StandardCharsets.UTF_8);
            return response("text/plain", 404, "Not Found", new ByteArrayInputStream(body));
        }
    }

    private static boolean isTrustedStartPage(Uri uri) {
        // The path must be exactly the index path, and any fragment, even an empty one, is
        // rejected.
        if (!isTrustedAssetUri(uri) || !INDEX_PATH.equals(uri.getPath()) || uri.getFragment() != null) {
            return false;
        }
        // Only appVersion may appear, though it may repeat; the string comparison in
        // isExpectedStartPage then rejects any form other than the expected one.
        for (String parameter : uri.getQueryParameterNames()) {
            if (!"appVersion".equals(parameter)) {
                return false;
            }
        }
        return true;
    }

    private boolean isExpectedStartPage(Uri uri) {
        // Exact string equality, so a differently encoded form of the same URL is rejected.
        return isTrustedStartPage(uri) && expectedStartUrl.equals(uri.toString());
    }

    private static boolean isTrustedAssetUri(Uri uri) {
        // getPort returns -1 only when no port is written, so an explicit :443 is rejected.
        return uri != null
            && "https".equalsIgnoreCase(uri.getScheme())
            && "appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())
            && uri.getPort() == -1
            && uri.getUserInfo() == null
            && ALLOWED_ASSETS.containsKey(uri.getPath());
    }

    private static WebResourceResponse response(String mimeType, int status, String reason, InputStream data) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Security-Policy", CONTENT_SECURITY_POLICY);
        headers.put("X-Content-Type-Options", "nosniff");
        // UTF-8 is declared for every type, SVG and scripts included.
        return new WebResourceResponse(mimeType, "UTF-8", status, reason, headers, data);
    }

    private static Map<String, Asset> createAllowedAssets() {
        Map<String, Asset> result = new LinkedHashMap<>();
        result.put(INDEX_PATH, new Asset("index.html", "text/html"));
        result.put("/assets/app.css", new Asset("app.css", "text/css"));
        result.put("/assets/app.js", new Asset("app.js", "application/javascript"));
        result.put("/assets/e2ee-adapter.js", new Asset("e2ee-adapter.js", "application/javascript"));
        result.put("/assets/icon.svg", new Asset("icon.svg", "image/svg+xml"));
        // The map is shared statically, so it is made read-only.
        return Collections.unmodifiableMap(result);
    }

    private void notifyFatal(String message) {
        // The listener may be null, in which case errors only invalidate trust.
        if (errorListener != null) {
            errorListener.onFatalError(message);
        }
    }

    /**
     * Receives a user-facing message when the main document fails to load.
     */
    public interface ErrorListener {
        void onFatalError(String message);
    }

    /**
     * Maps an allowed URL path to its asset file name and the MIME type it is served with.
     */
    private static final class Asset {
        final String fileName;
        final String mimeType;

        Asset(String fileName, String mimeType) {
            this.fileName = fileName;
            this.mimeType = mimeType;
        }
    }
}
