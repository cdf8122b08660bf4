/*
 * Shows one saved flashcard at a time in a home-screen widget, moving to the next card on every
 * redraw. The cards come from a JSON array in shared preferences, which WidgetDataPlugin writes
 * under the same name and key. A main-looper Handler redraws every instance once a minute; it
 * starts when the first widget is enabled or when onUpdate finds no loop in this process, and
 * stops when the last widget is removed. The handler, the runnable and the card position are
 * static, so they live only as long as the process and are shared by every provider instance.
 */
package com.sydarex.ende;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class Top3000WidgetProvider extends AppWidgetProvider {
    private static final String PREFS_NAME = "com.sydarex.ende.widget";
    private static final String CARDS_KEY = "cards";
    private static final String ACTION_AUTO_UPDATE = "com.sydarex.ende.ACTION_AUTO_UPDATE";
    
    /**
     * Static because the system makes a new provider object for each broadcast, so stopUpdates
     * must reach the runnable that an earlier instance posted.
     */
    private static Handler updateHandler;
    private static Runnable updateRunnable;
    /**
     * Advanced once for each instance drawn: with two widgets and five cards, one pass shows cards
     * 0 and 1 and the next pass shows 2 and 3.
     */
    private static int currentCardIndex = 0;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update each widget instance
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // A new process has no loop yet, so restart it when the widgets are updated
        if (updateRunnable == null) {
            startUpdates(context);
        }
    }
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Because this sets updateRunnable, an onUpdate that follows skips startUpdates and does
        // not post a second chain.
        startUpdates(context);
    }
    
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Only cancels the pending run; both fields keep their objects, and a later startUpdates
        // posts the same runnable again.
        stopUpdates();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass sends the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; only the custom action is handled below.
        super.onReceive(context, intent);
        
        if (ACTION_AUTO_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, Top3000WidgetProvider.class);
            // An empty array, with no widgets placed, makes the loop do nothing.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
    
    /**
     * Static so that onReceive and the timed runnable can redraw without a provider instance; each
     * call builds fresh views and replaces the widget's content.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.top3000_widget);
        
        try {
            // Get cards data from SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // With nothing saved yet, the "[]" default yields an empty array and the "No cards
            // due" text.
            String cardsJson = prefs.getString(CARDS_KEY, "[]");
            JSONArray cardsArray = new JSONArray(cardsJson);
            
            if (cardsArray.length() > 0) {
                // Start over if the saved list became shorter than the current position
                if (currentCardIndex >= cardsArray.length()) {
                    currentCardIndex = 0;
                }
                // Get current card
                JSONObject currentCard = cardsArray.getJSONObject(currentCardIndex);
                // Throws if a card lacks either field; the catch below then shows the exception
                // message in the term view.
                String definition = currentCard.getString("definition");
                String term = currentCard.getString("term");
                
                views.setTextViewText(R.id.widget_definition, definition);
                views.setTextViewText(R.id.widget_term, term);
                
                // Advance to next card for next update
                currentCardIndex = (currentCardIndex + 1) % cardsArray.length();
            } else {
                // No cards available
                views.setTextViewText(R.id.widget_definition, "No cards due");
                views.setTextViewText(R.id.widget_term, "");
            }
        } catch (Exception e) {
            // Handle errors
            views.setTextViewText(R.id.widget_definition, "Error loading cards");
            views.setTextViewText(R.id.widget_term, e.getMessage());
        }
        
        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    /**
     * Posts the runnable at once, and each run posts itself again 60000 ms later on the main
     * thread.
     */
    private void startUpdates(Context context) {
        if (updateHandler == null) {
            updateHandler = new Handler(Looper.getMainLooper());
        }
        
        if (updateRunnable == null) {
            // The runnable keeps the context from the first call and reuses it on every later run.
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName thisWidget = new ComponentName(context, Top3000WidgetProvider.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    
                    for (int appWidgetId : appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                    }
                    
                    // Schedule next update in 1 minute
                    updateHandler.postDelayed(this, 60000);
                }
            };
        }
        
        // Start the updates
        updateHandler.post(updateRunnable);
    }
    
    private void stopUpdates() {
        if (updateHandler != null && updateRunnable != null) {
            updateHandler.removeCallbacks(updateRunnable);
        }
    }
}
