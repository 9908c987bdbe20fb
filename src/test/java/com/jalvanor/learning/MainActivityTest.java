package com.jalvanor.learning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeOnTheBundledPageWithBothPlugins() throws Exception {
        Host host = Host.start();
        assertEquals("https://localhost", host.webView().getUrl());
        assertNotNull(host.activity().getBridge().getPlugin("StudyFiles"));
        assertNotNull(host.activity().getBridge().getPlugin("SecureSession"));
        // Both calls must succeed on a fresh install, with nothing stored or pushed.
        assertTrue(host.call("SecureSession", "read", new JSONObject()).getBoolean("success"));
        assertTrue(host.call("StudyFiles", "readAIConnectionProvision", new JSONObject()).getBoolean("success"));

        WebResourceResponse page = shadowOf(host.webView()).getWebViewClient()
                .shouldInterceptRequest(host.webView(), new WebResourceRequest() {
                    @Override public Uri getUrl() { return Uri.parse("https://localhost/"); }
                    @Override public boolean isForMainFrame() { return true; }
                    @Override public boolean isRedirect() { return false; }
                    @Override public boolean hasGesture() { return false; }
                    @Override public String getMethod() { return "GET"; }
                    @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
                });
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        // The served HTML is the assertion message; its title and the window.Capacitor reference
        // mark the bundled page with the bridge script.
        assertTrue(html, html.contains("<title>好学</title>") && html.contains("window.Capacitor"));
    }
}
