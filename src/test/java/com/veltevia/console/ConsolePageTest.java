package com.veltevia.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.veltevia.console.e2ee.BundledE2eeConsoleClient;
import com.veltevia.console.e2ee.E2eeWebConsoleBridge;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsolePageTest extends ConsoleTestBase {
    private static final String ORIGIN = BundledE2eeConsoleClient.JAVASCRIPT_ORIGIN;

    @Test
    public void startShowsTheTrustedBundledPageWithTheBridge() {
        WebView view = host.webView();
        assertEquals(BundledE2eeConsoleClient.startUrl("1.0"), view.getUrl());
        assertNotNull(shadowOf(view).getJavascriptInterface(E2eeWebConsoleBridge.JAVASCRIPT_OBJECT_NAME));
        assertTrue(((BundledE2eeConsoleClient) shadowOf(view).getWebViewClient()).isTrustedMainDocument(view));
        assertEquals("控制台", host.activity().getString(R.string.app_name));
        assertNotNull(host.activity().getDrawable(R.drawable.ic_status_notification));
    }

    @Test
    public void clientServesOnlyBundledFilesAndDropsTrustOnANewPage() {
        WebView view = host.webView();
        BundledE2eeConsoleClient client = (BundledE2eeConsoleClient) shadowOf(view).getWebViewClient();
        WebResourceResponse css = client.shouldInterceptRequest(view, ORIGIN + "/assets/app.css");
        assertEquals(200, css.getStatusCode());
        assertEquals("text/css", css.getMimeType());
        assertTrue(css.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        assertEquals(403, client.shouldInterceptRequest(view, "https://example.com/assets/app.css").getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(view, ORIGIN + "/assets/other.js").getStatusCode());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/"));
        assertFalse(client.shouldOverrideUrlLoading(view, view.getUrl()));

        client.onPageStarted(view, view.getUrl(), null);
        assertFalse(client.isTrustedMainDocument(view));
        client.onReceivedError(view, -2, "offline", view.getUrl());
        assertTrue(host.status(), host.status().startsWith("手机控制台资源没有加载成功"));
    }

    @Test
    public void pageFileInputGetsThePickedFilesAndNothingWhenCancelled() {
        File first = new File("a.txt");
        File second = new File("b.txt");
        assertArrayEquals(new Uri[] {host.shared(first), host.shared(second)}, host.choose(first, second));
        assertNull(host.choose());
        assertArrayEquals(new Uri[] {host.shared(first)}, host.choose(first));
    }
}
