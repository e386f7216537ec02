/*
 * Drives MainActivity's outward jobs (links, photo picks, exports, read-aloud and the lifecycle)
 * from the places the page reaches them, and checks what comes back. Link and file-chooser calls
 * go straight to the WebView clients that Robolectric recorded. Export, speech and ad calls go
 * through the bridge. Answers return through Robolectric's started-activity queue, its
 * receiveResult, its main looper and the last script the WebView evaluated.
 */
package com.elrator.vira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class ActivityJobsTest extends ViraTestCase {
    /**
     * Gives each test new, empty files to act as the documents the user chooses; JUnit deletes
     * them when the test ends.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Expects three outcomes. A link on the asset host loads inside the WebView and starts
     * nothing. An https link elsewhere is taken over and opened by an ACTION_VIEW intent. An
     * intent: link or a plain http link is taken over too but starts nothing, so it is blocked.
     */
    @Test public void linksStayOnTheAssetHostOrOpenOutsideOrAreBlocked() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/about.html")));
        // getNextStartedActivity removes what it returns from Robolectric's queue, so null means
        // the asset-host link started no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/paper")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/paper"), view.getData());
        // Both calls must return true, yet the check at the end finds no started activity, so
        // neither link is opened anywhere.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;end")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.org/paper")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Two choosers are opened before any result. The first callback must be answered with null at
     * once, so it is never left waiting. Only the second callback gets the photo that was picked.
     */
    @Test public void photoPickHandsThePickedUriOrNullToThePage() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> leftover = new ArrayList<>();
        List<Uri[]> picked = new ArrayList<>();
        chrome.onShowFileChooser(web, leftover::add, null);
        chrome.onShowFileChooser(web, picked::add, null);
        assertEquals(Collections.singletonList((Uri[]) null), leftover);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Robolectric finds the request code by matching this intent. That is why the same pick
        // intent also delivers the later cancel.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(web, cancelled::add, null);
        // A cancelled pick must hand the page a null array, not an empty one.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList((Uri[]) null), cancelled);
    }

    /**
     * Export takes two steps. exportData keeps the text and asks for a JSON document titled
     * VIRA-export.json. The text is written only when an OK result with a Uri comes back.
     */
    @Test public void exportWritesTheExactTextToTheChosenDocument() throws Exception {
        File chosen = folder.newFile("VIRA-export.json");
        bridge.exportData("{\"a\":1}");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/json", create.getType());
        assertEquals("VIRA-export.json", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The chosen file's bytes, read as UTF-8, must equal the exported text exactly.
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8));

        // A cancel drops the text: a later result writes nothing.
        File later = folder.newFile("later.json");
        bridge.exportData("dropped");
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        // The same create intent delivers this result, but the cancel before it has already
        // cleared the kept text.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(later)));
        assertEquals(0, later.length());

        bridge.exportData("{}");
        // No provider answers this authority, so opening the document fails. The test expects an
        // Export failed toast rather than an exception.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://com.example.missing/doc")));
        assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Six voices make the choice traceable. ru-network needs the network, ru-absent is flagged as
     * not installed, and en-best has the wrong locale. ru-slow and ru-fast share the higher
     * remaining quality, and the lower latency of ru-fast wins. ru-low loses on quality despite
     * its very low latency.
     */
    @Test public void readAloudSpeaksQueuedTextWithTheBestOfflineVoice() throws Exception {
        Locale ru = new Locale("ru");
        ShadowTextToSpeech.addLanguageAvailability(ru);
        ShadowTextToSpeech.addVoice(new Voice("ru-network", ru, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_LOW, true, null));
        ShadowTextToSpeech.addVoice(new Voice("ru-absent", ru, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_LOW, false,
            Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        ShadowTextToSpeech.addVoice(new Voice("en-best", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_LOW, false, null));
        ShadowTextToSpeech.addVoice(new Voice("ru-slow", ru, Voice.QUALITY_HIGH, Voice.LATENCY_HIGH, false, null));
        ShadowTextToSpeech.addVoice(new Voice("ru-fast", ru, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        ShadowTextToSpeech.addVoice(new Voice("ru-low", ru, Voice.QUALITY_LOW, Voice.LATENCY_VERY_LOW, false, null));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // The engine has not finished initialising yet, so nothing is spoken; the text waits in a
        // queue until onInit reports success.
        bridge.speak("Привет", "ru");
        assertNull(engine.getLastSpokenText());
        // Calling the listener by hand acts as the engine finishing its start-up.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Привет", engine.getLastSpokenText());
        assertEquals("ru-fast", engine.getCurrentVoice().getName());
        // Each runOneTask runs exactly one queued task. The state event must say speaking true
        // after the first task and false after the second.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(lastDetail("vira-voice-state").getBoolean("speaking"));
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(lastDetail("vira-voice-state").getBoolean("speaking"));

        // Only Russian was made available, so for German the page must be told that no voice
        // exists instead of hearing speech.
        bridge.speak("Hallo", "de");
        assertTrue(lastEvent().contains("vira-voice-unavailable"));

        bridge.speak("Ещё раз", "ru");
        // Stopping must both stop the engine and send speaking false, although the engine never
        // reported an end.
        bridge.stopSpeech();
        assertTrue(engine.isStopped());
        assertFalse(lastDetail("vira-voice-state").getBoolean("speaking"));
    }

    /**
     * Walks the activity through pause, resume, back and destroy, and each step must reach the
     * page as a vira-native event.
     */
    @Test public void lifecycleTellsThePageAndReleasesSpeechAndAds() {
        // The activity created this engine at launch, so it is the last instance Robolectric
        // recorded, and it is checked for both stop and shutdown.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // An ad is shown first so that pausing has a visible ad bar to hide.
        bridge.setAdEligibility("science", true);
        idle();
        assertEquals(View.VISIBLE, adBar.getVisibility());

        controller.pause();
        assertTrue(lastEvent().contains("vira-native-pause"));
        assertTrue(engine.isStopped());
        assertEquals(View.GONE, adBar.getVisibility());
        controller.resume();
        assertTrue(lastEvent().contains("vira-native-resume"));
        activity.onBackPressed();
        assertTrue(lastEvent().contains("vira-native-back"));
        // Back goes to the page instead of the activity, so the activity must not finish.
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        // The engine must be shut down once destroy has run.
        assertTrue(engine.isShutdown());
    }
}
