/*
 * Exercises the WidgetData plugin end to end through the Capacitor bridge of a real MainActivity.
 * Each call is posted as the JSON message the web layer sends, the plugin and main loopers are
 * run, and the answer is parsed from the last JavaScript the WebView evaluated. A valid "set" with
 * key "dueCards" and a valid "saveCards" must store the card JSON unchanged under "cards". Invalid
 * calls must fail with a known message prefix and leave that preference absent, which assumes it
 * starts absent in each test.
 */
package com.sydarex.ende.widgetdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sydarex.ende.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Sends each call as the web layer does: a JSON message to the "androidBridge" interface. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDataPluginTest {
    private static final String CARDS = "[{\"term\":\"Haus\",\"definition\":\"house\"}]";

    private WebView webView;
    private SharedPreferences prefs;
    /**
     * Each call takes the next count as its callback id, so an answer can be matched to the call
     * that caused it.
     */
    private int calls;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        prefs = activity.getSharedPreferences("com.sydarex.ende.widget", Context.MODE_PRIVATE);
    }

    @Test
    public void setStoresDueCards() throws Exception {
        JSONObject answer = call("set", new JSONObject().put("key", "dueCards").put("value", CARDS));

        assertTrue(answer.getBoolean("success"));
        // The plugin's own result sits under "data", and the outer "success" belongs to the
        // bridge's reply.
        assertTrue(answer.getJSONObject("data").getBoolean("success"));
        assertEquals(CARDS, prefs.getString("cards", null));
    }

    @Test
    public void saveCardsStoresCards() throws Exception {
        JSONObject answer = call("saveCards", new JSONObject().put("cards", CARDS));

        assertTrue(answer.getBoolean("success"));
        assertEquals(CARDS, prefs.getString("cards", null));
    }

    @Test
    public void invalidCallsAreRejectedWithoutWriting() throws Exception {
        assertRejected("Key and value are required", "set", new JSONObject().put("value", CARDS));
        assertRejected("Key and value are required", "set", new JSONObject().put("key", "dueCards"));
        assertRejected("Unsupported key: other", "set", new JSONObject().put("key", "other").put("value", CARDS));
        // "{}" is valid JSON but not a card array, so it is still rejected. Only the prefix is
        // compared because the rest of the message varies.
        assertRejected("Failed to save data: ", "set", new JSONObject().put("key", "dueCards").put("value", "{}"));
        assertRejected("No cards data provided", "saveCards", new JSONObject());
        assertRejected("Failed to save cards: ", "saveCards", new JSONObject().put("cards", "not json"));
    }

    private void assertRejected(String message, String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);

        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").startsWith(message));
        // A rejected call must not write anything, not even part of the value.
        assertFalse(prefs.contains("cards"));
    }

    /** Posts the message, runs the plugin thread and then the main thread, and returns the answer. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++calls);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", "WidgetData")
            .put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin method runs on the looper of the thread named "CapacitorPlugins". That looper
        // has to be idled before the main looper can pass the answer to the WebView.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The evaluated script wraps the answer in a call, so the text between the first '(' and
        // the last ')' is the JSON object. For example, f({"callbackId":"1"}) leaves
        // {"callbackId":"1"}.
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        // The matching id proves the parsed script answers this call and not an earlier one.
        assertEquals(callbackId, answer.getString("callbackId"));
        return answer;
    }
}
