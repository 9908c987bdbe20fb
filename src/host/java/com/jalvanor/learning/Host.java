/*
 * Drives MainActivity under Robolectric from outside the app. start builds and settles the
 * activity, and post hands a JSON message to the WebView's androidBridge interface. settle
 * repeatedly idles the main looper while readReplies collects each window.Capacitor.fromNative
 * script that the RenderingWebView shadow recorded, along with each activity started for a result.
 * call, result, recreate, navigate and destroy each pair one post or system event with a settle
 * condition that marks it finished. The outstanding set links them: post adds a callback id,
 * readReplies removes it when its reply arrives, and result waits for it to empty.
 */
package com.jalvanor.learning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.AndroidKeyStore;
import host.Documents;
import host.RenderingWebView;

/**
 * The app's host under Robolectric: launches MainActivity as Android does, posts the page's calls
 * to Capacitor's bridge as the page's JS does, and answers the activities that the app starts.
 */
public final class Host {
    /**
     * activity() reads this controller on every call, so after recreate callers get the new
     * activity and its new WebView.
     */
    public final ActivityController<MainActivity> controller;
    /** Replies that Capacitor handed back to the page, in order. */
    public final List<JSONObject> replies = new ArrayList<>();
    /** Activities started for a result; the last one is open until {@link #result}. */
    public final List<IntentForResult> started = new ArrayList<>();
    /** Calls that the page still waits on; a recreated activity's page no longer does. */
    private final Set<String> outstanding = new HashSet<>();
    /**
     * The WebView whose recorded scripts readReplies last scanned; when recreate brings a
     * different view, scanning restarts at script 0.
     */
    private WebView readView;
    private int scriptsRead;
    /**
     * Never reset, so callback ids stay unique across recreate: the first post gets "1", the next
     * "2", and so on.
     */
    private int nextCallbackId;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
    }

    /** Android's own parts first (key store, WebView package, documents provider), then the app. */
    public static Host start() {
        AndroidKeyStore.install();
        // stallPageLoads is a static flag that some tests set, and resetting it here keeps one
        // test's stall from reaching the next.
        RenderingWebView.stallPageLoads = false;
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // FileProvider keeps each authority's roots for the process; every test has new data folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Android's parts above are installed before buildActivity so the activity finds them as
        // it is created, started and resumed by setup().
        Host host = new Host(Robolectric.buildActivity(MainActivity.class).setup());
        // With a condition that always holds, settle returns after the first pass in which the
        // main looper is idle.
        host.settle(() -> true);
        return host;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public WebView webView() {
        return activity().getBridge().getWebView();
    }

    /** Posts the call as the page does and waits for its reply, or for the activity it starts. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        // Counting before posting lets the wait also end when the call opens a picker or chooser;
        // call then returns null, because such a call is answered only after result.
        int startedBefore = started.size();
        String callbackId = post(pluginId, methodName, options);
        settle(() -> reply(callbackId) != null || started.size() > startedBefore);
        return reply(callbackId);
    }

    /** The reply to the call, or null while the page still waits for it. */
    public JSONObject reply(String callbackId) {
        for (JSONObject reply : replies) {
            // Scans in arrival order and returns the first match; optString gives an empty string
            // for a reply without callbackId, which never equals an id from post.
            if (callbackId.equals(reply.optString("callbackId"))) return reply;
        }
        return null;
    }

    public IntentForResult lastStarted() {
        // Throws IndexOutOfBoundsException when nothing has been started yet.
        return started.get(started.size() - 1);
    }

    /** Posts the call to Capacitor's androidBridge interface as the page's JS does. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options);
        // Added before postMessage, so a reply read during any later settle always finds its id to
        // remove.
        outstanding.add(callbackId);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /**
     * Answers the activity started last: the picker returns a new document when ok, the chooser
     * just closes. Returns the picked document, once the app has written it.
     */
    public Uri result(boolean ok) throws Exception {
        IntentForResult open = lastStarted();
        // Only ACTION_CREATE_DOCUMENT counts as the picker; any other started activity, such as
        // the share chooser, is answered with no data.
        boolean picker = Intent.ACTION_CREATE_DOCUMENT.equals(open.intent.getAction());
        // The document is created under the name the app suggested in EXTRA_TITLE, and only for an
        // ok answer to the picker.
        Uri document = ok && picker ? Documents.create(open.intent.getStringExtra(Intent.EXTRA_TITLE)) : null;
        File staging = new File(activity().getFilesDir(), "jalvanor-save");
        // Counts staged files before answering so the wait can see one go. For example, with 1
        // staged file, settle waits until the folder lists 0.
        int staged = picker ? staging.list().length : 0;
        // An ok answer carries the document's URI as data; a cancel carries RESULT_CANCELED and
        // null data.
        shadowOf(activity()).callOnActivityResult(open.requestCode,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, document == null ? null : new Intent().setData(document));
        // The app discards the staged file once it has finished with the picker's answer.
        settle(() -> outstanding.isEmpty() && (!picker || staging.list().length < staged));
        return document;
    }

    /** Recreates the activity, as Android does on a configuration change. */
    public void recreate() {
        controller.recreate();
        // The old page is gone, so its pending calls will never be answered; clearing them keeps
        // result from waiting on them until the deadline.
        outstanding.clear();
        settle(() -> true);
    }

    /** Writes a file into the app's data folder, as adb push does for a debug build. */
    public void push(String path, String text) throws IOException {
        File file = new File(activity().getFilesDir().getParentFile(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public void navigate(String url) {
        webView().loadUrl(url);
        settle(() -> true);
    }

    /** Reads a content URI as a receiving app does. */
    public byte[] read(Uri uri) throws IOException {
        try (InputStream input = activity().getContentResolver().openInputStream(uri)) {
            // The content resolver routes the URI to the provider for its authority, such as
            // Documents or the app's FileProvider.
            return input.readAllBytes();
        }
    }

    /**
     * Destroys the activity. What Capacitor hands to the WebView after that waits in the detached
     * view's run queue, and is run here so that the page's side still reads it.
     */
    public void destroy() {
        // Moves through pause, stop and destroy in the order Android uses.
        controller.pause().stop().destroy();
        settle(() -> true);
        // getRunQueue and executeActions are hidden View methods reached by reflection.
        // executeActions posts the queued actions to a main-looper Handler, and the settle that
        // follows runs them.
        Object queue = ReflectionHelpers.callInstanceMethod(View.class, webView(), "getRunQueue");
        ReflectionHelpers.callInstanceMethod(queue, "executeActions", ClassParameter.from(Handler.class,
                new Handler(Looper.getMainLooper())));
        settle(() -> true);
    }

    /**
     * Runs the main looper, where the plugins answer, while their worker threads run, until done
     * holds and the main looper has nothing left to do now, or 20 seconds have passed.
     */
    public void settle(BooleanSupplier done) {
        // The deadline bounds a wait whose condition never holds; settle then returns quietly and
        // leaves failure to the caller's assertions.
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            readReplies();
            // The main looper is checked for idleness again because worker threads may have posted
            // to it after idle returned.
            if (done.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle()
                    || System.currentTimeMillis() > deadline) return;
            try {
                // The 5 ms pause gives plugin worker threads time to progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void readReplies() {
        // Takes at most one started activity per pass; later passes of settle collect any others.
        IntentForResult intent = shadowOf(activity()).getNextStartedActivityForResult();
        if (intent != null) started.add(intent);
        WebView view = webView();
        if (view != readView) {
            readView = view;
            scriptsRead = 0;
        }
        List<String> scripts = ((RenderingWebView) Shadow.extract(view)).scripts;
        // scriptsRead persists across passes, so each recorded script is parsed once.
        for (; scriptsRead < scripts.size(); scriptsRead++) {
            String script = scripts.get(scriptsRead);
            String prefix = "window.Capacitor.fromNative(";
            // Scripts that are not Capacitor replies are skipped but still counted as read.
            if (!script.startsWith(prefix)) continue;
            try {
                // Strips the prefix and the final parenthesis: window.Capacitor.fromNative({...})
                // leaves {...}.
                JSONObject reply = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                replies.add(reply);
                outstanding.remove(reply.getString("callbackId"));
            } catch (Exception malformed) {
                // A reply that is not JSON or lacks callbackId stops the run, with the script as
                // the message.
                throw new IllegalStateException(script, malformed);
            }
        }
    }
}
