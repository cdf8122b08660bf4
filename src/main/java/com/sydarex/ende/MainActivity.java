/*
 * Hosts the Capacitor web app, registers the widget data plugin, and keeps a dark-mode marker in
 * the WebView user agent matched to the system night setting. The marker is checked again on
 * start, on resume and on each configuration change, so the page can read the current theme from
 * its user agent.
 */
package com.sydarex.ende;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;
import com.sydarex.ende.widgetdata.WidgetDataPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge that exposes registered
        // plugins to the web layer.
        registerPlugin(WidgetDataPlugin.class);
        super.onCreate(savedInstanceState);
    }

    private void updateDarkMode() {
        // Masking keeps only the night bits of uiMode; an undefined night setting falls to the
        // else branch and removes the marker.
        int nightMode = getResources().getConfiguration().uiMode 
            & Configuration.UI_MODE_NIGHT_MASK;

        WebSettings webSettings = getBridge().getWebView().getSettings();
        String currentUA = webSettings.getUserAgentString();
        
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            // Only add if not already present
            if (!currentUA.contains("AndroidDarkMode")) {
                currentUA += " AndroidDarkMode";
            }
        } else {
            // Only remove if present
            currentUA = currentUA.replace(" AndroidDarkMode", "");
        }
        
        webSettings.setUserAgentString(currentUA);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDarkMode();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateDarkMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDarkMode();
    }
}
