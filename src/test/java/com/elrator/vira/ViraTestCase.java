/*
 * Gives every test a freshly launched MainActivity and the pieces the tests drive. It also holds
 * helpers that drain the main looper, read the last event sent to the page, and build a web
 * request for a URL.
 */
package com.elrator.vira;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as Robolectric starts it and takes its bridge from the WebView, as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ViraTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView web;
    protected LinearLayout adBar;
    protected MainActivity.NativeBridge bridge;

    @Before public void launch() {
        // setup takes the activity through create, start, postCreate, resume and visible, so the
        // layout exists before views are looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This rests on the layout. content holds one shell whose child 0 is the WebView and whose
        // child 1 is the ad bar; changing that order breaks every test here.
        ViewGroup shell = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) shell.getChildAt(0);
        adBar = (LinearLayout) shell.getChildAt(1);
        // ViraNative is the name under which the bridge was added to the WebView, so this is the
        // same object the page's script calls.
        bridge = (MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("ViraNative");
        // Drains the tasks posted during launch, so none of them runs in the middle of a test.
        idle();
    }

    protected static void idle() {
        // Runs every task that is due now, including tasks that those tasks post, but not tasks
        // delayed into the future.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script that the WebView ran, that is, the last event the page got. */
    protected String lastEvent() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The detail of the last event, which must be the one named. */
    protected JSONObject lastDetail(String event) throws JSONException {
        String script = lastEvent();
        // The event name may be in double or single quotes. The script is the failure message, so
        // a wrong event shows what was actually sent.
        assertTrue(script, script.contains("CustomEvent(\"" + event + "\"") || script.contains("CustomEvent('" + event + "'"));
        // The detail runs from just after {detail: (8 characters) to the last }). For new
        // CustomEvent("x",{detail:{"a":1}})) this gives {"a":1}, so the script must end the detail
        // object directly before }).
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}))")));
    }

    /**
     * Builds a main-frame GET with a gesture and no headers, so the clients see only the URL,
     * which is all the tests vary.
     */
    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
