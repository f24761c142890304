/*
 * Static helpers that drive Robolectric's shadow widget host, alarm manager and main looper, so
 * tests can act as launcher, clock and widget host. A test usually calls place, stores settings,
 * sends an update, then reads the result through shown, stored or the shadows. idle moves the
 * paused main looper forward, and most helpers end with idle(1) so the broadcasts and work they
 * start have run before anything is checked.
 */
package net.mivira.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import net.mivira.android.sticker.util2.WidgetPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the clock, the widget host and the stored widget settings.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Background tasks run at once; their results still wait for the main looper. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle(double seconds) {
        // Seconds become whole milliseconds, so idle(1.5) advances the clock by 1500 ms and runs
        // every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * Places a widget of the provider on the home screen, as a launcher does. Robolectric also hands
     * an explicit broadcast to every receiver whose filter takes its action, where Android hands it
     * to its component alone; so the other widget providers are unregistered.
     */
    public static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            // Receivers of the requested provider's class stay registered, so they alone answer
            // the broadcasts the tests send.
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider && !provider.isInstance(wrapper.broadcastReceiver)) {
                app().unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        // The returned id names the new widget for every later helper and for its stored settings.
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
    }

    /** The widget as the home screen shows it: 300 x 300 pixels in a window, so taps and drawing work. */
    public static View shown(int widgetId) {
        View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
        // A new empty activity is built on every call to host the view.
        Robolectric.setupActivity(Activity.class).setContentView(widget, new ViewGroup.LayoutParams(300, 300));
        idle(1);
        return widget;
    }

    /** The update broadcast an editor or the alarm sends to one widget. */
    public static void update(Class<? extends AppWidgetProvider> provider, int widgetId) {
        app().sendBroadcast(new Intent(app(), provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        idle(1);
    }

    /** Delivers every alarm still set, as when their time comes. */
    public static void fireAlarms() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each PendingIntent is sent directly, without moving the clock to its trigger time.
            alarm.operation.send();
        }
        idle(1);
    }

    /** An editor returns RESULT_OK with its widget id, as the widget host expects. */
    public static void assertConfigured(Activity editor, int widgetId) {
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The -1 default makes a missing extra show up as a mismatch.
        assertEquals(widgetId, shadowOf(editor).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    public static WidgetPrefs stored(int widgetId) {
        WidgetPrefs prefs = new WidgetPrefs();
        // The boolean that loadWidget returns is dropped here; a test that needs to know whether
        // the widget exists calls loadWidget on the result again, as the deletion test does.
        prefs.loadWidget(app(), widgetId);
        return prefs;
    }
}
