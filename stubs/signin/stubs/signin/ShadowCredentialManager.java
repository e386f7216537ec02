/*
 * Answers credential requests for one fixed account by posting to the main looper, so a test sees
 * the result only after that looper runs the posted task.
 */
package stubs.signin;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential service (Google's sign-in provider), which Robolectric lacks:
 * a shadow of android.credentials.CredentialManager that answers, later on the main thread, as a
 * device with one Google account would. The ID token it gives is unsigned.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static final String ACCOUNT = "vira.reader@gmail.com";
    private static final String SUBJECT = "104729000000000000001";

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        later(cancellation, () -> {
            // Unlike the real service, this shows no account selector and ignores the context:
            // only the first Google ID token option is answered, and other option types are
            // skipped.
            for (CredentialOption option : request.getCredentialOptions()) {
                if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) continue;
                GetSignInWithGoogleOption google = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
                Bundle data = new GoogleIdTokenCredential.Builder().setId(ACCOUNT)
                    .setIdToken(idToken(google.getServerClientId(), google.getNonce())).build().getData();
                executor.execute(() -> receiver.onResult(new GetCredentialResponse(new Credential(option.getType(), data))));
                return;
            }
            executor.execute(() -> receiver.onError(
                new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No matching credential")));
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellation,
                                        Executor executor,
                                        OutcomeReceiver<Void, ClearCredentialStateException> receiver) {
        // The request is ignored and nothing is cleared; success is always reported unless
        // cancelled first.
        later(cancellation, () -> executor.execute(() -> receiver.onResult(null)));
    }

    /** A request cancelled before its answer gets none. */
    private static void later(CancellationSignal cancellation, Runnable answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancellation == null || !cancellation.isCanceled()) answer.run();
        });
    }

    /** An ID token in JWT form: header, payload and an empty signature, each part base64url. */
    private static String idToken(String audience, String nonce) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                .put("sub", SUBJECT).put("email", ACCOUNT).put("iat", now).put("exp", now + 3600);
            if (nonce != null) payload.put("nonce", nonce);
            return part(new JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(payload) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
