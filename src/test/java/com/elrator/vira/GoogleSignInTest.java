/*
 * Exercises the bridge's Google sign-in. A request id, a client id and a nonce go in, and a
 * vira-google-result event comes out for that id carrying either an ID token or an error code.
 * onPageFinished runs before every test, and idle drains the main looper after each step so that
 * posted sign-in work has finished before the last event is read.
 */
package com.elrator.vira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GoogleSignInTest extends ViraTestCase {
    private static final String CLIENT = "abc.apps.googleusercontent.com";
    /**
     * 64 lowercase hex characters. The uppercase form used below must fail as a configuration
     * error, so the format of the nonce is checked, not only its length.
     */
    private static final String NONCE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Marks the page as loaded before any bridge call is made.
     */
    @Before public void pageLoaded() {
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://appassets.androidplatform.net/index.html");
        idle();
    }

    @Test public void signInGivesThePageAnIdTokenForItsNonce() throws Exception {
        bridge.googleSignIn("r1", CLIENT, NONCE);
        idle();
        JSONObject result = lastDetail("vira-google-result");
        assertEquals("r1", result.getString("requestId"));
        // An ID token is three base64url parts joined by dots. The middle part is the JSON
        // payload, and its nonce must equal the nonce that was passed in.
        String payload = new String(Base64.getUrlDecoder().decode(result.getString("idToken").split("\\.")[1]),
            StandardCharsets.UTF_8);
        assertEquals(NONCE, new JSONObject(payload).getString("nonce"));
    }

    @Test public void signInRejectsBadConfigurationAndBusyRequestsAndWaitsWhilePaused() throws Exception {
        bridge.googleSignIn("r0", CLIENT, NONCE.toUpperCase());
        // No idle runs before this read, so the configuration error must be sent before any
        // main-looper task runs.
        assertEquals("GOOGLE_CONFIGURATION", lastDetail("vira-google-result").getString("errorCode"));

        bridge.googleSignIn("r1", CLIENT, NONCE);
        // A second request while r1 is still running is refused under its own id, r2, and it does
        // not cancel r1.
        bridge.googleSignIn("r2", CLIENT, NONCE);
        JSONObject busy = lastDetail("vira-google-result");
        assertEquals("r2", busy.getString("requestId"));
        assertEquals("GOOGLE_BUSY", busy.getString("errorCode"));
        // Pausing before idle leaves r1 unfinished. The last event must still be the pause after
        // draining the looper, and r1's token must arrive only after resume.
        controller.pause();
        idle();
        assertTrue(lastEvent().contains("vira-native-pause"));
        controller.resume();
        idle();
        JSONObject result = lastDetail("vira-google-result");
        assertEquals("r1", result.getString("requestId"));
        assertTrue(result.has("idToken"));

        bridge.googleSignIn("r3", CLIENT, NONCE);
        bridge.cancelGoogleSignIn();
        idle();
        // After the cancel, the last script must not carry r3's id; the id is searched for in
        // quotes.
        assertFalse(lastEvent().contains("\"r3\""));
    }

    /**
     * Only the /auth/google/open path is opened with ACTION_VIEW. Another path on the same host
     * starts nothing.
     */
    @Test public void openAuthOpensOnlyTheSignInPage() {
        bridge.openAuth("https://login.example/auth/google/open");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://login.example/auth/google/open"), view.getData());
        bridge.openAuth("https://login.example/auth/google/other");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
