/*
 * Hosts a bundled web app inside a WebView and gives its pages a native bridge for ads, Google
 * sign-in, text-to-speech, photo picking, JSON export and opening one external sign-in page. The
 * WebView serves its own files from the app's assets under a fixed https host, so page code runs
 * against that origin. Native results go back to the page as window events that are run through
 * evaluateJavascript. Google sign-in runs one request at a time. Its result is held in fields
 * until the activity is resumed and an https page on the asset host has finished loading, and only
 * then is it dispatched. Lifecycle callbacks stop speech, pause and resume the page, and on
 * destroy make late callbacks do nothing.
 */
package com.elrator.vira;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private WebView web;
    private ViraAds ads;
    private TextToSpeech voice;
    /**
     * Holds the WebView's pending file-chooser callback until the picker returns through
     * onActivityResult with request code 102.
     */
    private ValueCallback<Uri[]> photoCallback;
    /**
     * Holds the JSON text from exportData until the create-document picker returns a target under
     * request code 101.
     */
    private String pendingExport;
    /**
     * Holds text that was asked for before text-to-speech finished starting; only the latest
     * request is kept.
     */
    private String pendingSpeech;
    /**
     * Holds the utterance id the listener still reports on; setting it to null makes callbacks for
     * that utterance do nothing.
     */
    private String activeSpeechId;
    private CancellationSignal googleCancellation;
    /**
     * Stays set from the start of a sign-in until its result is delivered or cancelled, and blocks
     * other request ids meanwhile.
     */
    private String googleRequestId;
    /**
     * Holds a finished sign-in result that could not be dispatched yet because the page or
     * activity was not ready.
     */
    private GoogleResult pendingGoogleResult;
    private boolean voiceReady = false;
    private boolean voiceInitFailed = false;
    private String pendingLanguage = "ru";
    private long speechSequence = 0;
    private boolean googleActivityResumed = false;
    /**
     * True only after a page on the https asset host has finished loading and before the next page
     * starts.
     */
    private boolean googlePageReady = false;
    private boolean googleActivityDestroyed = false;
    private static final String HOST = "appassets.androidplatform.net";

    /**
     * Sets up the WebView, the bridge, speech, the file chooser, navigation rules and the ad bar,
     * then loads the bundled index page.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(8, 26, 38));
        getWindow().setNavigationBarColor(Color.rgb(8, 26, 38));
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(6, 19, 30));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        web.addJavascriptInterface(new NativeBridge(), "ViraNative");
        // The engine starts asynchronously, so say() queues text until this listener records
        // success or failure.
        voice = new TextToSpeech(this, status -> {
            voiceReady = status == TextToSpeech.SUCCESS;
            voiceInitFailed = !voiceReady;
            if (voiceReady) {
                voice.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                voice.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    // Progress callbacks arrive off the UI thread; each hops back and ignores ids
                    // other than the current utterance, so a replaced or stopped utterance cannot
                    // change the page's state.
                    @Override public void onStart(String id) { runOnUiThread(() -> { if (id.equals(activeSpeechId)) voiceState(true); }); }
                    @Override public void onDone(String id) { runOnUiThread(() -> { if (id.equals(activeSpeechId)) { activeSpeechId = null; voiceState(false); } }); }
                    @Override public void onError(String id) { runOnUiThread(() -> { if (id.equals(activeSpeechId)) { activeSpeechId = null; voiceState(false); voiceUnavailable(); } }); }
                });
                // Replays the text queued during startup with the language saved alongside it.
                if (pendingSpeech != null) { String t = pendingSpeech; pendingSpeech = null; say(t, pendingLanguage); }
            } else {
                pendingSpeech = null;
                voiceUnavailable();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // Any earlier chooser is answered with null before being replaced, so its page
                // request ends instead of being left waiting.
                if (photoCallback != null) photoCallback.onReceiveValue(null);
                photoCallback = cb;
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");
                // If no picker can be started, the callback is answered at once and cleared.
                try { startActivityForResult(i, 102); } catch (Exception e) { photoCallback.onReceiveValue(null); photoCallback = null; }
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String u, Bitmap favicon) {
                googlePageReady = false;
            }
            @Override public void onPageFinished(WebView v, String u) {
                Uri loaded = Uri.parse(u);
                // Readiness requires https on the asset host and a live activity; other loaded
                // pages keep sign-in results from being dispatched.
                googlePageReady = !googleActivityDestroyed && "https".equals(loaded.getScheme())
                    && HOST.equals(loaded.getHost());
                if (ads != null) ads.publishState();
                // Posted so any held sign-in result is delivered after this callback returns.
                if (googlePageReady) v.post(MainActivity.this::deliverPendingGoogleResult);
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return localResource(r.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Navigation within the asset host stays in the WebView; other https links open in
                // an external app, and every other scheme is blocked.
                Uri u = r.getUrl(); if (HOST.equals(u.getHost())) return false;
                if ("https".equals(u.getScheme())) try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(true);
        LinearLayout shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout adBar = new LinearLayout(this); adBar.setVisibility(View.GONE);
        shell.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        shell.addView(adBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Ad events become window CustomEvents; the event name is quoted as a JS string, while the
        // detail's toString text is inserted as-is.
        ads = new ViraAds(this, adBar, (event, detail) -> {
            if (web != null) web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                    + ",{detail:" + detail.toString() + "}))", null);
        });
        // Pads the layout by the system bar insets so the WebView and ad bar sit clear of them,
        // then consumes the insets.
        shell.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(shell);
        web.loadUrl("https://" + HOST + "/index.html");
    }

    /**
     * Maps asset-host URLs onto APK assets: for example "/css/app.css" opens asset "css/app.css"
     * as text/css, and "/" becomes "/index.html". Other hosts return null, so the WebView loads
     * them itself.
     */
    private WebResourceResponse localResource(Uri u) {
        if (!HOST.equals(u.getHost())) return null;
        String path = u.getPath();
        if (path == null || path.equals("/")) path = "/index.html";
        // Paths containing ".." get a 404 before any asset is opened.
        if (path.contains("..")) return missing();
        try {
            // The service worker registration script is answered with an empty script.
            if (path.equals("/registerSW.js"))
                return new WebResourceResponse("application/javascript", "UTF-8", new ByteArrayInputStream(new byte[0]));
            // Drops the leading slash. A missing asset throws here, and the catch turns that into
            // a 404.
            InputStream in = getAssets().open(path.substring(1));
            // The MIME type comes from the extension only; .json and .webmanifest share a type,
            // and unknown extensions fall back to octet-stream.
            String type = path.endsWith(".js") ? "application/javascript" :
                path.endsWith(".css") ? "text/css" : path.endsWith(".html") ? "text/html" :
                path.endsWith(".png") ? "image/png" : path.endsWith(".svg") ? "image/svg+xml" :
                path.endsWith(".woff2") ? "font/woff2" : path.endsWith(".woff") ? "font/woff" :
                path.endsWith(".json") || path.endsWith(".webmanifest") ? "application/json" : "application/octet-stream";
            Map<String, String> h = new HashMap<>();
            // no-cache makes the WebView revalidate against the assets rather than keep stale
            // copies.
            h.put("Cache-Control", "no-cache");
            return new WebResourceResponse(type, "UTF-8", 200, "OK", h, in);
        } catch (Exception e) { return missing(); }
    }

    private WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", new HashMap<>(),
            new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Exposed to page scripts as ViraNative. JavaScript calls arrive on a WebView background
     * thread, so each method moves its work onto the UI thread, where all the activity's fields
     * are read and written.
     */
    public final class NativeBridge {
        @JavascriptInterface public void setAdEligibility(String id, boolean eligible) {
            runOnUiThread(() -> { if (ads != null) ads.updateEligibility(id, eligible); });
        }
        @JavascriptInterface public void showAdPrivacy() {
            runOnUiThread(() -> { if (ads != null) ads.showPrivacyOptions(); });
        }
        @JavascriptInterface public void getAdState() {
            runOnUiThread(() -> { if (ads != null) ads.publishState(); });
        }
        /**
         * Starts a Credential Manager sign-in for the page's request id and answers it through a
         * vira-google-result event carrying the token or an error code.
         */
        @JavascriptInterface public void googleSignIn(String requestId, String webClientId, String nonce) {
            runOnUiThread(() -> {
                if (googleActivityDestroyed) return;
                // Ids that are null, empty or longer than 128 characters are dropped without any
                // reply.
                if (requestId == null || requestId.isEmpty() || requestId.length() > 128) return;
                // Repeating the active id is ignored. A different id gets GOOGLE_BUSY dispatched
                // directly, without touching state, so it is lost if the page cannot receive it
                // now.
                if (googleRequestId != null) {
                    if (!googleRequestId.equals(requestId)) {
                        dispatchGoogleResult(new GoogleResult(requestId, null,
                            "Предыдущий вход Google ещё не завершён. Дождись результата или закрой окно входа.",
                            "GOOGLE_BUSY"));
                    }
                    return;
                }
                // State is claimed before validation so that finishGoogleSignIn, which checks for
                // the current request, accepts the configuration error below.
                CancellationSignal cancellation = new CancellationSignal();
                googleRequestId = requestId;
                googleCancellation = cancellation;
                // The client id must end in ".apps.googleusercontent.com", and the nonce must be
                // exactly 64 lowercase hex characters.
                if (webClientId == null || nonce == null
                    || !webClientId.matches("[a-zA-Z0-9_-]+\\.apps\\.googleusercontent\\.com")
                    || !nonce.matches("[a-f0-9]{64}")) {
                    finishGoogleSignIn(requestId, cancellation, null,
                        "Настройки входа Google некорректны. Проверь Web Client ID в GOOGLE_CLIENT_ID на сервере.",
                        "GOOGLE_CONFIGURATION");
                    return;
                }
                try {
                    GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(webClientId)
                        .setNonce(nonce).build();
                    GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(option).build();
                    CredentialManager manager = CredentialManager.create(MainActivity.this);
                    // Passing runOnUiThread as the executor keeps the callbacks on the UI thread
                    // along with the shared fields.
                    manager.getCredentialAsync(MainActivity.this, request, cancellation,
                        MainActivity.this::runOnUiThread,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override public void onResult(GetCredentialResponse response) {
                                // A result for a cancelled, replaced or destroyed request is
                                // discarded.
                                if (!isCurrentGoogleRequest(requestId, cancellation)) return;
                                try {
                                    Credential credential = response.getCredential();
                                    // Credentials that are not Google ID tokens, or that carry an
                                    // empty token, throw and are reported below as
                                    // GOOGLE_INVALID_RESPONSE.
                                    if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) throw new IllegalArgumentException();
                                    GoogleIdTokenCredential token = GoogleIdTokenCredential
                                        .createFrom(credential.getData());
                                    String value = token.getIdToken();
                                    if (value == null || value.isEmpty()) throw new IllegalArgumentException();
                                    finishGoogleSignIn(requestId, cancellation, value, null, null);
                                } catch (Exception e) {
                                    finishGoogleSignIn(requestId, cancellation, null,
                                        "Google вернул неподдерживаемый ответ. Попробуй войти снова.",
                                        "GOOGLE_INVALID_RESPONSE");
                                }
                            }
                            @Override public void onError(GetCredentialException error) {
                                googleFailure(requestId, cancellation, error);
                            }
                        });
                } catch (Exception error) {
                    // Builder or manager failures are mapped the same way as callback errors; for
                    // example, IllegalArgumentException becomes GOOGLE_CONFIGURATION.
                    googleFailure(requestId, cancellation, error);
                }
            });
        }
        @JavascriptInterface public void cancelGoogleSignIn() {
            runOnUiThread(MainActivity.this::cancelGoogleOperation);
        }
        @JavascriptInterface public void clearGoogleState() {
            // Clears the stored credential state; both success and failure are ignored, and no
            // reply reaches the page.
            runOnUiThread(() -> {
                CredentialManager manager = CredentialManager.create(MainActivity.this);
                manager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null,
                    MainActivity.this::runOnUiThread,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void result) {}
                        @Override public void onError(ClearCredentialException error) {}
                    });
            });
        }
        @JavascriptInterface public void openAuth(String u) {
            // Only the exact https host and the /auth/google/open path pass; the query string is
            // not examined. The check runs on the bridge thread before the UI hop.
            Uri uri = Uri.parse(u);
            if (!"https".equals(uri.getScheme()) || !"login.example".equals(uri.getHost())
                || !"/auth/google/open".equals(uri.getPath())) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
            }});
        }
        @JavascriptInterface public void speak(String text, String lang) {
            runOnUiThread(new Runnable() { @Override public void run() { say(text, lang); } });
        }
        @JavascriptInterface public void stopSpeech() {
            runOnUiThread(new Runnable() { @Override public void run() {
                // Clearing the id before stop() means any later callback for the stopped utterance
                // no longer matches and is ignored.
                pendingSpeech = null;
                activeSpeechId = null;
                if (voice != null) voice.stop();
                voiceState(false);
            }});
        }
        @JavascriptInterface public void exportData(String t) {
            runOnUiThread(new Runnable() { @Override public void run() {
                // The text waits in pendingExport while the user picks a file named by default
                // VIRA-export.json.
                pendingExport = t; Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/json");
                i.putExtra(Intent.EXTRA_TITLE, "VIRA-export.json"); startActivityForResult(i, 101);
            }});
        }
    }

    /**
     * Speaks text with the best local voice for a language tag such as "ru", queuing it before the
     * engine is ready and reporting vira-voice-unavailable when it cannot.
     */
    private void say(String t, String lang) {
        if (voiceInitFailed) { voiceUnavailable(); return; }
        // While the engine is starting, a newer request replaces any queued text and language.
        if (!voiceReady) { pendingSpeech = t; pendingLanguage = lang; return; }
        Locale locale = Locale.forLanguageTag(lang);
        // Results below LANG_AVAILABLE mean the language data is missing or unsupported.
        if (voice.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
            voiceUnavailable();
            return;
        }
        // Prefer an installed offline voice of the requested language with the best quality, then lowest latency.
        Voice bestVoice = null;
        Set<Voice> voices = voice.getVoices();
        if (voices != null) {
            for (Voice candidate : voices) {
                // Skips voices of other languages, voices that need the network, and voices
                // flagged as not installed.
                if (!candidate.getLocale().getLanguage().equals(locale.getLanguage())
                    || candidate.isNetworkConnectionRequired()
                    || (candidate.getFeatures() != null
                        && candidate.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))) continue;
                // Higher quality wins, and ties go to lower latency: between qualities 400 and 300
                // the 400 voice is kept; at equal quality, latency 200 beats 300.
                if (bestVoice == null || candidate.getQuality() > bestVoice.getQuality()
                    || (candidate.getQuality() == bestVoice.getQuality()
                        && candidate.getLatency() < bestVoice.getLatency())) bestVoice = candidate;
            }
        }
        // With no matching voice, the engine keeps the voice that setLanguage chose.
        if (bestVoice != null) voice.setVoice(bestVoice);
        voice.setSpeechRate(0.96f); voice.setPitch(1.0f);
        Bundle params = new Bundle(); params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0.9f);
        // Ids increase, for example "vira-guide-1" then "vira-guide-2", so callbacks from an
        // earlier utterance never match the current one.
        String id = "vira-guide-" + (++speechSequence);
        activeSpeechId = id;
        // QUEUE_FLUSH drops whatever was still speaking. An immediate ERROR is reported here,
        // because no listener callback follows.
        if (voice.speak(t, TextToSpeech.QUEUE_FLUSH, params, id) == TextToSpeech.ERROR) {
            activeSpeechId = null;
            voiceState(false);
            voiceUnavailable();
        }
    }

    private void voiceState(boolean speaking) {
        if (web != null) web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('vira-voice-state',{detail:{speaking:" + speaking + "}}))", null);
    }

    private void voiceUnavailable() {
        if (web != null) web.evaluateJavascript(
            "window.dispatchEvent(new Event('vira-voice-unavailable'))", null);
    }

    /**
     * Routes picker results: 102 answers the file chooser, and 101 writes the pending export.
     */
    @Override protected void onActivityResult(int code, int result, Intent d) {
        super.onActivityResult(code, result, d);
        if (code == 102 && photoCallback != null) {
            // A cancelled pick or one without data gives the chooser null, which the WebView
            // treats as no file chosen.
            Uri[] uris = result == RESULT_OK && d != null && d.getData() != null ? new Uri[]{d.getData()} : null;
            photoCallback.onReceiveValue(uris); photoCallback = null; return;
        }
        if (code == 101 && result == RESULT_OK && d != null && d.getData() != null && pendingExport != null)
            try (OutputStream out = getContentResolver().openOutputStream(d.getData())) {
                if (out != null) out.write(pendingExport.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) { Toast.makeText(this, "Export failed", Toast.LENGTH_LONG).show(); }
        // Every result that reaches here clears the export text, including cancelled exports.
        pendingExport = null;
    }
    @Override protected void onPause() {
        // While paused, dispatchGoogleResult refuses, so a finished sign-in waits in
        // pendingGoogleResult.
        googleActivityResumed = false;
        if (ads != null) ads.pause();
        // Paused audio is not resumed later: queued and current speech are dropped, and the page
        // is told it is not speaking.
        pendingSpeech = null;
        activeSpeechId = null;
        if (voice != null) voice.stop();
        voiceState(false);
        if (web != null) {
            web.evaluateJavascript("window.dispatchEvent(new Event('vira-native-pause'))", null);
            web.onPause();
        }
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        googleActivityResumed = true;
        if (web != null) {
            web.onResume();
            web.evaluateJavascript("window.dispatchEvent(new Event('vira-native-resume'))", null);
            // Posted after the resume event so a held sign-in result reaches the page once the
            // activity is resumed.
            web.post(MainActivity.this::deliverPendingGoogleResult);
        }
    }
    /**
     * The default back behaviour is not invoked; the page receives vira-native-back and decides
     * what to do.
     */
    @Override public void onBackPressed() {
        if (web != null) web.evaluateJavascript(
            "window.dispatchEvent(new Event('vira-native-back'))", null);
    }

    private boolean isCurrentGoogleRequest(String requestId, CancellationSignal cancellation) {
        // Compares the CancellationSignal by identity, so a new request that reuses an old id is
        // still told apart from the stale one.
        return !googleActivityDestroyed && requestId.equals(googleRequestId)
            && cancellation == googleCancellation;
    }

    /**
     * Drops the cancellation handle but keeps googleRequestId, so other ids still get GOOGLE_BUSY
     * until the result is actually delivered.
     */
    private void finishGoogleSignIn(String requestId, CancellationSignal cancellation,
                                    String idToken, String error, String errorCode) {
        if (!isCurrentGoogleRequest(requestId, cancellation)) return;
        googleCancellation = null;
        pendingGoogleResult = new GoogleResult(requestId, idToken, error, errorCode);
        deliverPendingGoogleResult();
    }

    private boolean dispatchGoogleResult(GoogleResult result) {
        // Dispatching needs a live, resumed, not finishing activity with a ready page; false
        // leaves the caller to hold the result.
        if (googleActivityDestroyed || !googleActivityResumed || !googlePageReady || web == null || isFinishing()) {
            return false;
        }
        try {
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vira-google-result',{detail:"
                    + result.detail + "}))", null);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void deliverPendingGoogleResult() {
        GoogleResult result = pendingGoogleResult;
        // A held result is delivered only while its id is still current, and a cancel in between
        // discards it.
        if (result == null || !result.requestId.equals(googleRequestId)) return;
        if (dispatchGoogleResult(result)) {
            pendingGoogleResult = null;
            googleRequestId = null;
        }
    }

    /**
     * Clears every sign-in field before calling cancel(), so any callback that still arrives fails
     * the current-request check.
     */
    private void cancelGoogleOperation() {
        CancellationSignal cancellation = googleCancellation;
        googleCancellation = null;
        googleRequestId = null;
        pendingGoogleResult = null;
        if (cancellation != null) cancellation.cancel();
    }

    /**
     * Turns a Credential Manager or setup exception into a stable error code and a user message,
     * then finishes the request like a normal result.
     */
    private void googleFailure(String requestId, CancellationSignal cancellation, Exception error) {
        if (!isCurrentGoogleRequest(requestId, cancellation)) return;
        String message;
        String code;
        if (error instanceof GetCredentialCancellationException) {
            code = "GOOGLE_CANCELLED";
            message = "Окно Google закрылось без подтверждения входа. Это также может быть связано с настройками OAuth. "
                + "Повтори попытку; если ошибка повторяется, проверь настройки входа Google.";
        } else if (error instanceof NoCredentialException) {
            code = "GOOGLE_NO_CREDENTIAL";
            message = "Google не нашёл подходящий аккаунт для входа. Проверь аккаунт Google на телефоне и "
                + "доступность Google Play Services.";
        } else if (error instanceof GetCredentialInterruptedException) {
            code = "GOOGLE_INTERRUPTED";
            message = "Вход Google прервался. Вернись в приложение и повтори попытку.";
        } else if (error instanceof GetCredentialProviderConfigurationException) {
            code = "GOOGLE_PROVIDER_CONFIGURATION";
            message = "Сервис входа Google недоступен или настроен некорректно. Проверь Google Play Services и "
                + "конфигурацию входа в приложении.";
        } else if (error instanceof GetCredentialUnsupportedException) {
            code = "GOOGLE_UNSUPPORTED";
            message = "Эта система не поддерживает выбранный способ входа Google. Проверь обновления Android "
                + "и Google Play Services.";
        } else if (error instanceof IllegalArgumentException || error instanceof SecurityException) {
            code = "GOOGLE_CONFIGURATION";
            message = "Проверь настройки входа Google: Web Client ID, пакет приложения и SHA-1 сертификата "
                + "должны соответствовать этой сборке.";
        } else if (error instanceof GetCredentialCustomException) {
            code = "GOOGLE_PROVIDER_ERROR";
            message = "Сервис Google не завершил вход. Проверь интернет и Google Play Services. Если ошибка "
                + "повторяется, проверь конфигурацию OAuth.";
        } else {
            code = "GOOGLE_UNKNOWN";
            message = "Не удалось завершить вход Google. Проверь интернет и Google Play Services, затем повтори попытку.";
        }
        finishGoogleSignIn(requestId, cancellation, null, message, code);
    }

    /**
     * Prebuilds the event detail as JSON text, with every string escaped through JSONObject.quote;
     * null fields are left out, so a success has no error keys.
     */
    private static final class GoogleResult {
        final String requestId;
        final String detail;

        GoogleResult(String requestId, String idToken, String error, String errorCode) {
            this.requestId = requestId;
            StringBuilder json = new StringBuilder()
                .append("{\"requestId\":").append(JSONObject.quote(requestId));
            if (idToken != null) json.append(",\"idToken\":").append(JSONObject.quote(idToken));
            if (error != null) json.append(",\"error\":").append(JSONObject.quote(error));
            if (errorCode != null) json.append(",\"errorCode\":").append(JSONObject.quote(errorCode));
            detail = json.append("}").toString();
        }
    }

    @Override protected void onDestroy() {
        // Flags are set first so that sign-in and page callbacks arriving during teardown do
        // nothing.
        googleActivityDestroyed = true;
        googleActivityResumed = false;
        googlePageReady = false;
        cancelGoogleOperation();
        if (ads != null) ads.destroy();
        // stop() comes before shutdown() to end any current utterance before the engine is
        // released.
        if (voice != null) { voice.stop(); voice.shutdown(); }
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
