/*
 * Shadows WebView so that loading HTML data fires the success callbacks before the default load,
 * and each script is recorded before the default evaluation. Its print adapter writes the raw HTML
 * bytes, not the PDF that a device WebView renders.
 */
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device WebView's page loading, JavaScript engine and print rendering, which
 * Robolectric lacks: HTML given as data finishes loading unless {@link #stallPageLoads} is set,
 * every script is kept for the page's side to read, and the print adapter writes the page as
 * loaded. Registered for every WebView in robolectric.properties.
 */
@Implements(WebView.class)
public class RenderingWebView extends ShadowWebView {
    /** Set by a test to play a page that never finishes loading; cleared by {@code Host.start}. */
    public static volatile boolean stallPageLoads;
    public final List<String> scripts = new ArrayList<>();
    private String html = "";

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        html = data;
        if (!stallPageLoads) performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        scripts.add(script);
        super.evaluateJavascript(script, resultCallback);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        byte[] page = html.getBytes(StandardCharsets.UTF_8);
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try {
                    // The destination belongs to the print framework, which closes it.
                    new FileOutputStream(destination.getFileDescriptor()).write(page);
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (IOException failure) {
                    callback.onWriteFailed(failure.getMessage());
                }
            }
        };
    }
}
