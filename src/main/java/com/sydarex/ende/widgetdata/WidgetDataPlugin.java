/*
 * Exposes a Capacitor plugin named WidgetData that lets the web app store the list of due cards
 * for the home-screen widget. Both methods take a JSON string, check that it parses as an array
 * and save it unchanged in the preferences the widget provider reads. Nothing here redraws the
 * widget, so a new list shows up at its next timed or system update.
 */
package com.sydarex.ende.widgetdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "WidgetData")
public class WidgetDataPlugin extends Plugin {
    /**
     * Must match the provider's PREFS_NAME and CARDS_KEY, since the widget reads its list from
     * there.
     */
    private static final String PREFS_NAME = "com.sydarex.ende.widget";
    private static final String CARDS_KEY = "cards";

    @PluginMethod
    public void set(PluginCall call) {
        try {
            String key = call.getString("key");
            String value = call.getString("value");
            
            if (key == null || value == null) {
                call.reject("Key and value are required");
                return;
            }
            
            // Only "dueCards" is accepted; any other key is rejected and nothing is stored.
            if ("dueCards".equals(key)) {
                // Validate JSON array
                new JSONArray(value);
                
                // Save to SharedPreferences
                SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // call resolves before the write is done.
                prefs.edit()
                    .putString(CARDS_KEY, value)
                    .apply();
                
                JSObject ret = new JSObject();
                ret.put("success", true);
                call.resolve(ret);
            } else {
                call.reject("Unsupported key: " + key);
            }
        } catch (Exception e) {
            // Also catches the parse error from validation, so a malformed string is rejected and
            // the stored list stays as it was.
            call.reject("Failed to save data: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void saveCards(PluginCall call) {
        try {
            // Stores to the same key as set with "dueCards", but takes the array under the "cards"
            // argument.
            String cardsJson = call.getString("cards");
            if (cardsJson == null) {
                call.reject("No cards data provided");
                return;
            }
            
            // Validate JSON array
            new JSONArray(cardsJson);
            
            // Save to SharedPreferences
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                .putString(CARDS_KEY, cardsJson)
                .apply();
            
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to save cards: " + e.getMessage());
        }
    }
}
