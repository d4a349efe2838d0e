// Stands in for the phone's web engine where Robolectric's web view differs from it: a
// javascript: URL runs in the page that is shown (no page load, the page keeps its URL), and each
// page loaded goes into the history that goBack walks. Registered in robolectric.properties.
package com.lge.stubs.device;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null && url.startsWith("javascript:")) {
            // The script runs in the page; getLastLoadedUrl still tells what the app ran.
            ReflectionHelpers.setField(this, "lastUrl", url);
            return;
        }
        // Loading the page shown again makes no new history entry.
        boolean again = url != null && url.equals(getUrl());
        super.loadUrl(url, additionalHttpHeaders);
        if (!again) pushEntryToHistory(url);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        if (historyUrl != null) pushEntryToHistory(historyUrl);
    }
}
