/*
 * Stand-in for the page's rendering engine: Robolectric's WebView, reporting progress 100 once a
 * page load has been signalled and keeping every URL loaded.
 */
package com.ralnerel.wbank;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> urls = new ArrayList<>();
    private boolean loaded;

    /* A javascript: URL runs in the page; it loads no page. */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        if (!url.startsWith("javascript:")) {
            super.loadUrl(url);
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        urls.add(url);
        super.loadUrl(url, headers);
    }

    @Implementation
    protected int getProgress() {
        return loaded ? 100 : 0;
    }

    /* Signals the page loaded: the current page, and each one loaded after it. */
    @Override
    public void performSuccessfulPageLoadClientCallbacks() {
        loaded = true;
        super.performSuccessfulPageLoadClientCallbacks();
        if (getLastLoadedUrl() != null) {
            super.loadUrl(getLastLoadedUrl(), getLastAdditionalHttpHeaders());
        }
    }
}
