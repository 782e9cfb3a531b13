// The host's part of the start: plays Android and the WebView around MainActivity under
// Robolectric (page load, script calls, file chooser, services, permission screens, shared files) and
// shows what a person would see.
package com.veltevia.console.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veltevia.console.MainActivity;
import com.veltevia.console.TaskMonitorService;
import com.veltevia.console.e2ee.E2eeWebConsoleBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

public final class ConsoleHost {
    /** Robolectric's WebView, recording every script call instead of only the last. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (SCRIPTS) {
                SCRIPTS.add(script);
            }
        }
    }

    /** Another app's files, shared into this one as content: Uris. */
    public static final class SharedFiles extends ContentProvider {
        static final String AUTHORITY = "files.shared";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String type = URLConnection.guessContentTypeFromName(uri.getPath());
            return type == null ? "application/octet-stream" : type;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public final DesktopStandIn desktop;
    /** Every message the page received, decoded, in order. */
    public final List<JSONObject> page = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ServiceController<TaskMonitorService> service;
    private int requests;
    /** The permissions the app asked the person for, in order. */
    private final Set<String> asked = new LinkedHashSet<>();

    public ConsoleHost(DesktopStandIn desktop) {
        this.desktop = desktop;
        Robolectric.setupContentProvider(SharedFiles.class, SharedFiles.AUTHORITY);
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Opens the app and plays the WebView's page load. */
    public List<String> open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return loadPage();
    }

    public void close() {
        controller.pause().stop().destroy();
    }

    public WebView webView() {
        return find(WebView.class, 0);
    }

    /** Asks the client for the start page and the files it names, then reports the page shown. */
    public List<String> loadPage() throws Exception {
        WebView view = webView();
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        List<String> loaded = new ArrayList<>();
        WebResourceResponse index = client.shouldInterceptRequest(view, url);
        loaded.add(index.getStatusCode() + " " + url);
        String html = new String(index.getData().readAllBytes(), StandardCharsets.UTF_8);
        Matcher names = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(html);
        while (names.find()) {
            String file = Uri.parse(url).buildUpon().path("/assets/" + names.group(1)).clearQuery().toString();
            loaded.add(client.shouldInterceptRequest(view, file).getStatusCode() + " " + file);
        }
        // Only onPageStarted and onPageCommitVisible are played; onPageFinished, which a real
        // WebView also calls, is not, and the fetched files are never run as page scripts.
        client.onPageStarted(view, url, null);
        client.onPageCommitVisible(view, url);
        return loaded;
    }

    public void type(String text) {
        find(EditText.class, 0).setText(text);
    }

    public void pressSave() {
        find(Button.class, 0).performClick();
    }

    public String status() {
        return find(TextView.class, 2).getText().toString();
    }

    public String detail() {
        return find(TextView.class, 3).getText().toString();
    }

    /** Posts a request as the page's script does; a request without an id gets one. */
    public void post(String type, String payload) throws Exception {
        post(new JSONObject().put("requestId", "req-" + (++requests)).put("type", type)
                .put("payload", new JSONObject(payload)).toString());
    }

    public void post(String requestJson) {
        ((E2eeWebConsoleBridge) shadowOf(webView()).getJavascriptInterface(
                E2eeWebConsoleBridge.JAVASCRIPT_OBJECT_NAME)).postMessage(requestJson);
    }

    /** The content: Uri under which the other app offers a file. */
    public Uri shared(File file) {
        Uri uri = new Uri.Builder().scheme("content").authority(SharedFiles.AUTHORITY).path(file.getAbsolutePath()).build();
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException unreadable) {
                throw new UncheckedIOException(unreadable);
            }
        });
        return uri;
    }

    /** Shares files into the app as another app would, with text as the prompt. */
    public void share(String text, File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(shared(file));
        }
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*").putExtra(Intent.EXTRA_TEXT, text);
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        controller.newIntent(intent);
    }

    /**
     * Plays a tap on the page's file input and the picking of these files (none: the person cancels);
     * returns what the input received.
     */
    public Uri[] choose(File... files) {
        Uri[][] received = {null};
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), value -> received[0] = value,
                new WebChromeClient.FileChooserParams() {
                    @Override
                    public int getMode() {
                        return MODE_OPEN_MULTIPLE;
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        return new String[] {""};
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        return false;
                    }

                    @Override
                    public CharSequence getTitle() {
                        return null;
                    }

                    @Override
                    public String getFilenameHint() {
                        return null;
                    }

                    @Override
                    public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                });
        Intent chooser = shadowOf(activity()).getNextStartedActivityForResult().intent;
        Intent result = null;
        if (files.length == 1) {
            result = new Intent().setData(shared(files[0]));
        } else if (files.length > 1) {
            ClipData clip = ClipData.newRawUri("", shared(files[0]));
            for (int index = 1; index < files.length; index++) {
                clip.addItem(new ClipData.Item(shared(files[index])));
            }
            result = new Intent();
            result.setClipData(clip);
        }
        shadowOf(activity()).receiveResult(chooser, files.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                result);
        return received[0];
    }

    /** What the app asked the person to allow so far, e.g. "通知, 悬浮窗". */
    public String permissionRequests() {
        List<String> names = new ArrayList<>();
        for (String permission : asked) {
            names.add(Manifest.permission.POST_NOTIFICATIONS.equals(permission) ? "通知" : "悬浮窗");
        }
        return String.join(", ", names);
    }

    /** The person switches on what the app asked for. */
    public void allow() {
        if (asked.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (asked.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            ShadowSettings.setCanDrawOverlays(true);
        }
    }

    /** Runs the main looper for about the given time, in real time. */
    public void run(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            deliverServices();
            collectPermissionRequests();
            collectPage();
        }
    }

    public boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(20);
        }
        return condition.getAsBoolean();
    }

    /** The first page message of this kind and type from index `from` on, or null. */
    public JSONObject pageMessage(int from, String kind, String type) {
        for (int index = from; index < page.size(); index++) {
            JSONObject message = page.get(index);
            String messageType = "response".equals(message.optString("kind"))
                    ? message.optJSONObject("data") == null ? "" : message.optJSONObject("data").optString("type")
                    : message.optString("type");
            if (kind.equals(message.optString("kind")) && (type == null || type.equals(messageType))) {
                return message;
            }
        }
        return null;
    }

    public String clipboard() {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        return clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : "";
    }

    public String notificationText() {
        StringBuilder text = new StringBuilder();
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            text.append(shown.getNotification().extras.getCharSequence("android.text"));
        }
        return text.toString();
    }

    /** The edge strip's colour, or "" when none is shown. */
    public String edgeColor() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(android.view.WindowManager.class));
        for (View view : windows.getViews()) {
            if (view instanceof TaskMonitorService.TaskStatusEdgeView) {
                return String.format("#%08X", ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor());
            }
        }
        return "";
    }

    /** Plays the system's part for started and stopped services. */
    private void deliverServices() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            if (service == null) {
                service = Robolectric.buildService(TaskMonitorService.class, started).create();
            }
            // Every start is delivered with start id 1, whereas the system gives each start a new
            // id; the service is created once, on the first start.
            service.withIntent(started).startCommand(0, 1);
        }
        // One stop is taken per step, and the service is destroyed without checking which service
        // the stop named.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Plays the system's permission dialog and the overlay settings screen: both wait for allow(). */
    private void collectPermissionRequests() {
        ShadowActivity activity = shadowOf(activity());
        if (activity.getLastRequestedPermission() != null) {
            // Unlike the system, no onRequestPermissionsResult ever reaches the activity, not even
            // after allow(), which only grants the permission.
            asked.addAll(List.of(activity.getLastRequestedPermission().requestedPermissions));
        }
        for (Intent started; (started = activity.getNextStartedActivity()) != null;) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                asked.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
            }
        }
    }

    private void collectPage() {
        synchronized (PageWebView.SCRIPTS) {
            for (String script : PageWebView.SCRIPTS) {
                String base64 = script.substring(script.indexOf('"') + 1, script.lastIndexOf('"'));
                try {
                    page.add(new JSONObject(new String(Base64.decode(base64, Base64.URL_SAFE), StandardCharsets.UTF_8)));
                } catch (Exception unreadable) {
                    throw new IllegalStateException("page got an unreadable message: " + script);
                }
            }
            PageWebView.SCRIPTS.clear();
        }
    }

    private <T extends View> T find(Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collect(activity().findViewById(android.R.id.content), type, found);
        return found.get(index);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), type, found);
            }
        }
    }
}
