/*
 * Drives Top3000WidgetProvider through Robolectric's shadow AppWidgetManager and checks which card
 * each widget shows. Cards are written as a JSON array under "cards" in the
 * "com.sydarex.ende.widget" preferences, then broadcasts are run by idling the main looper and the
 * rendered text is read back through the shadow. The provider keeps its handler, runnable and card
 * index in statics, so each test first clears them to get a fresh card order and minute loop. Each
 * test also starts with one widget already placed.
 */
package com.sydarex.ende;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Top3000WidgetProviderTest {
    private Context context;
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the widget placed in placeFirstWidget, shown before any cards are stored.
     */
    private int first;

    @Before
    public void placeFirstWidget() {
        newProcess();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The first widget placed also sends APPWIDGET_ENABLED, whose first update runs here.
        first = widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        // Runs the queued broadcasts so the first widget has rendered before the test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updatesShowSuccessiveCardsAcrossWidgetsAndWrap() {
        store("A", "B", "C");
        // Placing the two widgets updates them in turn, and they take the first two stored cards.
        int[] ids = widgets.createWidgets(Top3000WidgetProvider.class, R.layout.top3000_widget, 2);
        assertShows(ids[0], "A");
        assertShows(ids[1], "B");

        // The shared index carries on from the third card, so it gives C and then wraps to A.
        update(ids);
        assertShows(ids[0], "C");
        assertShows(ids[1], "A");
    }

    @Test
    public void emptyOrIncompleteCardsShowMessages() {
        // With no cards stored, the term is blank and the definition slot holds the message.
        assertEquals("", text(first, R.id.widget_term));
        assertEquals("No cards due", text(first, R.id.widget_definition));

        // A card without a definition is reported as a load error, not as an empty list.
        storeJson("[{\"term\":\"A\"}]");
        int id = widgets.createWidget(Top3000WidgetProvider.class, R.layout.top3000_widget);
        assertEquals("Error loading cards", text(id, R.id.widget_definition));
    }

    @Test
    public void autoUpdateActionUpdatesEveryWidget() {
        int[] ids = widgets.createWidgets(Top3000WidgetProvider.class, R.layout.top3000_widget, 2);
        store("B", "C", "D");

        // The package restricts the broadcast to this app. All three widgets then update in
        // placement order and take B, C and D.
        context.sendBroadcast(new Intent("com.sydarex.ende.ACTION_AUTO_UPDATE").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(first, "B");
        assertShows(ids[0], "C");
        assertShows(ids[1], "D");
    }

    @Test
    public void enabledUpdatesNowAndEveryMinuteUntilDisabled() {
        // This is a new instance, but it shares the static handler and index with every other
        // instance.
        Top3000WidgetProvider provider = new Top3000WidgetProvider();
        store("B");
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(first, "B");

        store("C");
        // At 59 seconds the repeat has not fired yet. One more second reaches the minute, and the
        // widget moves to C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertShows(first, "B");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShows(first, "C");

        // After disabling, two full minutes pass with no further update, so the widget keeps C
        // even though D is stored.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        store("D");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertShows(first, "C");
    }

    @Test
    public void updateInNewProcessRestartsMinuteLoop() {
        // The process dies with its pending run; the system later sends an update to a new one.
        new Top3000WidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Clearing the statics leaves no handler or runnable, so the update below has to create
        // the minute loop itself.
        newProcess();
        store("B");
        update(first);
        assertShows(first, "B");

        store("C");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertShows(first, "C");
    }

    /** Robolectric keeps an app class's statics between tests; a real process starts with none. */
    private static void newProcess() {
        // Fields are set by name, so renaming these statics in the provider makes this reflection
        // throw.
        ReflectionHelpers.setStaticField(Top3000WidgetProvider.class, "updateHandler", null);
        ReflectionHelpers.setStaticField(Top3000WidgetProvider.class, "updateRunnable", null);
        // Index 0 makes the next widget shown take the first stored card.
        ReflectionHelpers.setStaticField(Top3000WidgetProvider.class, "currentCardIndex", 0);
    }

    /** Sends the system's APPWIDGET_UPDATE for these widgets and runs it. */
    private void update(int... ids) {
        // The ids extra limits which widgets this update covers.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setPackage(context.getPackageName())
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores cards as WidgetDataPlugin does, each term with the definition "TERM means". */
    private void store(String... terms) {
        StringBuilder json = new StringBuilder("[");
        for (String term : terms) {
            // A comma goes before every object but the first, since the builder holds only "["
            // until then. For example, store("A", "B") gives [{"term":"A","definition":"A
            // means"},{"term":"B","definition":"B means"}].
            json.append(json.length() > 1 ? "," : "")
                .append("{\"term\":\"").append(term).append("\",\"definition\":\"").append(term).append(" means\"}");
        }
        storeJson(json.append("]").toString());
    }

    private void storeJson(String cards) {
        // commit writes synchronously, so the provider sees the new cards on the very next
        // broadcast.
        context.getSharedPreferences("com.sydarex.ende.widget", Context.MODE_PRIVATE).edit().putString("cards", cards).commit();
    }

    private void assertShows(int id, String term) {
        assertEquals(term, text(id, R.id.widget_term));
        assertEquals(term + " means", text(id, R.id.widget_definition));
    }

    private String text(int id, int viewId) {
        // Reads the text from the view Robolectric inflated for this widget id.
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }
}
