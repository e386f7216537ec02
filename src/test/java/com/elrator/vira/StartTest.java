/*
 * Checks the state right after launch: the app's theme and icon, the bundled index page loaded,
 * the bridge registered, and the ad bar hidden.
 */
package com.elrator.vira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class StartTest extends ViraTestCase {
    @Test public void startsWithThePageTheBridgeAndAHiddenAdBar() {
        assertEquals(R.style.ViraTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(R.drawable.vira_icon, activity.getApplicationInfo().icon);
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertEquals(View.GONE, adBar.getVisibility());
    }
}
