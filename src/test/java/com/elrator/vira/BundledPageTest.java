/*
 * Checks that shouldInterceptRequest serves the asset host from the app's assets. Each served file
 * is compared byte for byte with the one in src/main/assets. Missing or escaping paths must get
 * 404, and other hosts must get null.
 */
package com.elrator.vira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BundledPageTest extends ViraTestCase {
    /**
     * Calls the client directly, so nothing loads in the WebView and the result is exactly the
     * response the client builds.
     */
    private WebResourceResponse serve(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldInterceptRequest(web, request(url));
    }

    @Test public void servesTheAssetHostFromAssets() throws IOException {
        byte[] page = Files.readAllBytes(Paths.get("src/main/assets/index.html"));
        WebResourceResponse index = serve("https://appassets.androidplatform.net/index.html");
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        assertEquals("no-cache", index.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(page, index.getData().readAllBytes());
        // The bare root of the host must serve index.html as well.
        assertArrayEquals(page, serve("https://appassets.androidplatform.net/").getData().readAllBytes());

        // registerSW.js must be served as empty JavaScript instead of getting a 404.
        WebResourceResponse worker = serve("https://appassets.androidplatform.net/registerSW.js");
        assertEquals("application/javascript", worker.getMimeType());
        assertEquals(0, worker.getData().readAllBytes().length);

        assertEquals(404, serve("https://appassets.androidplatform.net/missing.js").getStatusCode());
        // A .. segment must not reach files outside the assets; it gets 404 like a missing file.
        assertEquals(404, serve("https://appassets.androidplatform.net/../AndroidManifest.xml").getStatusCode());
        // Null leaves the request to the WebView itself; only the asset host is intercepted.
        assertNull(serve("https://example.org/index.html"));
    }
}
