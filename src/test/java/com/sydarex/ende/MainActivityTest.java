/*
 * Runs MainActivity under Robolectric and checks two things. Its Capacitor bridge must come up
 * with a WebView and a plugin registered as "WidgetData". Its WebView user agent must carry a
 * single " AndroidDarkMode" suffix in night mode and lose it after a switch to day mode.
 */
package com.sydarex.ende;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsBridgeWithWidgetDataPlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getBridge().getWebView());
        assertNotNull(activity.getBridge().getPlugin("WidgetData"));
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeMarksUserAgentOnceAndDayModeRemovesIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A second pause and resume while night mode is still on gives the activity a chance to
        // append the marker again, which the next two checks rule out.
        controller.pause().resume();
        String userAgent = userAgent(controller.get());
        assertTrue(userAgent, userAgent.endsWith(" AndroidDarkMode"));
        // The first and last positions match only when the marker occurs exactly once.
        assertEquals(userAgent.indexOf("AndroidDarkMode"), userAgent.lastIndexOf("AndroidDarkMode"));

        Configuration day = new Configuration(controller.get().getResources().getConfiguration());
        // Only the night bits change, to UI_MODE_NIGHT_NO, and the rest of the current
        // configuration is kept.
        day.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO;
        controller.configurationChange(day);

        // The activity is fetched again after the change rather than reusing the one read above.
        assertFalse(userAgent(controller.get()).contains("AndroidDarkMode"));
    }

    private static String userAgent(MainActivity activity) {
        return activity.getBridge().getWebView().getSettings().getUserAgentString();
    }
}
