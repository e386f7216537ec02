/*
 * Checks the native ad bar that MainActivity fills when the page marks a placement eligible. show
 * sets eligibility and drains the main looper, so all work posted there finishes before the
 * asserts. texts then reads what the card displays.
 */
package com.elrator.vira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends ViraTestCase {
    /**
     * Collects the text of every TextView under view, depth first and in child order. found is
     * filled in place and returned, so callers pass a new list.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private void show(String placement) {
        bridge.setAdEligibility(placement, true);
        idle();
    }

    /**
     * Expects one card showing the headline and the call to action, an impression event that names
     * its placement, and a state event reporting visible, consent and test mode. The placement
     * other, though marked eligible, must then hide and empty the bar.
     */
    @Test public void showsOneNativeAdCardForAnEligiblePlacement() throws Exception {
        show("science");
        assertEquals(View.VISIBLE, adBar.getVisibility());
        assertEquals(1, adBar.getChildCount());
        List<String> card = texts(adBar, new ArrayList<>());
        // The collected texts are the failure message, so a failed check shows what the card held.
        assertTrue(card.toString(), card.contains("Test native ad") && card.contains("Install"));
        assertEquals("science", lastDetail("vira-ad-impression").getString("placement"));
        // getAdState answers through an event, so its result is read from the last script.
        bridge.getAdState();
        JSONObject state = lastDetail("vira-ads-state");
        assertTrue(state.getBoolean("visible") && state.getBoolean("canRequestAds") && state.getBoolean("testMode"));

        show("other");
        assertEquals(View.GONE, adBar.getVisibility());
        assertEquals(0, adBar.getChildCount());
        assertFalse(lastDetail("vira-ads-state").getBoolean("visible"));
    }

    /**
     * serveNext and failNext each affect only the next load. The loads here get a video ad, then
     * an ad with no call to action, then a failure, and finally the normal test ad, which alone is
     * shown.
     */
    @Test public void videoAdsAdsWithoutCallToActionAndFailedLoadsAreNotShown() {
        AdLoader.serveNext("Video ad", "Watch", true);
        show("science");
        assertEquals(View.GONE, adBar.getVisibility());
        AdLoader.serveNext("Silent ad", null, false);
        show("journal");
        assertEquals(View.GONE, adBar.getVisibility());
        AdLoader.failNext();
        show("science");
        assertEquals(View.GONE, adBar.getVisibility());
        show("journal");
        assertEquals(View.VISIBLE, adBar.getVisibility());
    }

    /**
     * Asking for privacy options must remove the card at once, before the looper runs. Draining
     * the looper must then show exactly one more dialog and a state event saying privacy options
     * are required.
     */
    @Test public void privacyOptionsRemoveTheCardAndShowTheFormOnce() throws Exception {
        show("journal");
        int dialogs = ShadowDialog.getShownDialogs().size();
        bridge.showAdPrivacy();
        assertEquals(View.GONE, adBar.getVisibility());
        idle();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(lastDetail("vira-ads-state").getBoolean("privacyRequired"));
    }
}
