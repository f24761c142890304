/*
 * Robolectric tests that drive widget alarms and the update notice through the shadows of
 * AlarmManager, NotificationManager and AppWidgetManager. Each alarm test saves settings with
 * WidgetPrefs and updates the widget through Host. It then asserts that exactly one alarm is
 * pending, delivers that alarm's own PendingIntent, and inspects the notification posted under the
 * widget id and the intent its tap would send. remove covers the reverse path: after the deletion
 * broadcast nothing may be posted. The last test sends the package-replaced broadcast twice and
 * follows the notice's tap into its dialog.
 */
package net.mivira.android.sticker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import java.util.List;

import net.mivira.android.sticker.Host;
import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.CardsTest;
import net.mivira.android.sticker.activity.SVActivity;
import net.mivira.android.sticker.activity.StickerActivity;
import net.mivira.android.sticker.activity.TransparentActivity;
import net.mivira.android.sticker.dialog.UpdatedDialog;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.widget.SVWidget;
import net.mivira.android.sticker.widget.StickerWidget;
import net.mivira.android.sticker.widget2.Sticker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    static NotificationManager notifications() {
        return Host.app().getSystemService(NotificationManager.class);
    }

    /** Delivers the alarm's own PendingIntent. */
    static void fire(long when) throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(Host.app().getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one alarm must be pending, so a duplicate or leftover alarm fails here instead
        // of firing the wrong intent.
        assertEquals(1, alarms.size());
        assertEquals(when, alarms.get(0).getTriggerAtMs());
        // operation is the PendingIntent the app registered, so sending it delivers the same
        // intent the alarm would.
        alarms.get(0).operation.send();
        Host.idle(1);
    }

    static Intent tapped(Notification notification) {
        // getSavedIntent unwraps the content PendingIntent: the intent a tap on the notification
        // would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void proAlarmPostsTheLabelWithoutMarksOpensTheEditorAndSmashesTheWidget() throws Exception {
        int id = Host.place(StickerWidget.class, R.layout.widget_layout);
        WidgetPrefs prefs = new WidgetPrefs();
        // The notification text is expected to be only "milk\nbread", so the leading STICKERDONE
        // must not reach it.
        prefs.label = "STICKERDONEmilk\nbread";
        prefs.asList = true;
        prefs.alarmTime = Calendar.getInstance();
        // Three seconds ahead keeps the alarm in the future when it is scheduled.
        prefs.alarmTime.add(Calendar.SECOND, 3);
        prefs.saveWidget(Host.app(), id);
        Host.update(StickerWidget.class, id);
        // Waits until the alarm is due plus 50 ms, e.g. about 3050 ms when setup took no time;
        // Math.max stops a negative argument, on which Thread.sleep would throw, if setup took
        // longer than 3 s.
        Thread.sleep(Math.max(0, prefs.alarmTime.getTimeInMillis() - System.currentTimeMillis() + 50));
        // The trigger time must equal the saved Calendar to the millisecond.
        fire(prefs.alarmTime.getTimeInMillis());

        // The notification id is the widget id.
        Notification posted = shadowOf(notifications()).getNotification(id);
        assertEquals(Host.app().getString(R.string.notification_title), shadowOf(posted).getContentTitle().toString());
        assertEquals("milk\nbread", shadowOf(posted).getContentText().toString());
        assertEquals(StickerActivity.class.getName(), tapped(posted).getComponent().getClassName());
        assertEquals(id, tapped(posted).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id);
        assertEquals(R.drawable.smashed_bg, shadowOf(widget.findViewById(R.id.widget_bg_image).getBackground()).getCreatedFromResId());
        // getLatestWakeLock is non-null only if a wake lock was created; it must have been
        // released by the end.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cardAlarmPostsThatCardsTextAndOpensTheCardsEditor() throws Exception {
        int id = Host.place(SVWidget.class, R.layout.widget_stack_view);
        Sticker timed = new Sticker("pay rent");
        // Only this card has a time, one hour (3600000 ms) ahead, so the single pending alarm must
        // belong to it.
        timed.setTimestamp(System.currentTimeMillis() + 3600000);
        WidgetPrefs prefs = new WidgetPrefs();
        prefs.label = Sticker.toJson(List.of(new Sticker("call mum"), timed));
        prefs.saveWidget(Host.app(), id);
        Host.update(SVWidget.class, id);
        fire(timed.getTimestamp());

        Notification posted = shadowOf(notifications()).getNotification(id);
        // Only the timed card's text is posted, not the other card's.
        assertEquals("pay rent", shadowOf(posted).getContentText().toString());
        assertEquals(SVActivity.class.getName(), tapped(posted).getComponent().getClassName());
        assertEquals(id, tapped(posted).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** The home screen removes a widget with its alarm set; nothing is left to fire. */
    static void remove(Class<?> provider, int widgetId) throws Exception {
        // The alarm must exist first, so the empty check at the end shows the deletion cancelled
        // it rather than that none was ever set.
        assertEquals(1, shadowOf(Host.app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // The deletion broadcast is addressed to the widget's own provider class with the widget
        // id.
        Host.app().sendBroadcast(new Intent(Host.app(), provider).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        Host.idle(1);
        // Runs after the deletion, so a surviving alarm would show up as a posted notification in
        // the size check.
        Host.fireAlarms();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aRemovedProWidgetLeavesNoAlarmToFire() throws Exception {
        int pro = Host.place(StickerWidget.class, R.layout.widget_layout);
        WidgetPrefs prefs = new WidgetPrefs();
        prefs.label = "water the plants";
        prefs.alarmTime = Calendar.getInstance();
        // One hour ahead, so it never comes due during the test.
        prefs.alarmTime.add(Calendar.HOUR, 1);
        prefs.saveWidget(Host.app(), pro);
        Host.update(StickerWidget.class, pro);
        remove(StickerWidget.class, pro);
    }

    @Test
    public void aRemovedCardsWidgetLeavesNoAlarmToFire() throws Exception {
        // storeCards returns the widget id used below; the second card's time gives the widget an
        // alarm to cancel.
        int cards = CardsTest.storeCards(new Sticker("Call the plumber"), CardsTest.sticker("Order tomato seeds", System.currentTimeMillis() + 3600000));
        Host.update(SVWidget.class, cards);
        remove(SVWidget.class, cards);
    }

    @Test
    public void updateNoticeIsPostedOnceAndItsDialogClosesOnlyWithOk() throws Exception {
        // setPackage makes the broadcast explicit to this app; the same intent is sent twice.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(Host.app().getPackageName());
        Host.app().sendBroadcast(replaced);
        Host.idle(1);
        // The update notice is posted under id 0.
        Notification posted = shadowOf(notifications()).getNotification(0);
        assertEquals(Host.app().getString(R.string.app_was_updated), shadowOf(posted).getContentText().toString());
        WidgetPrefs flags = new WidgetPrefs();
        flags.loadFlags(Host.app());
        assertEquals(27, flags.previousVersion);

        // After clearing, the same broadcast again must post nothing: the notice is shown only
        // once.
        notifications().cancelAll();
        Host.app().sendBroadcast(replaced);
        Host.idle(1);
        assertEquals(0, shadowOf(notifications()).size());

        // Reposts the saved notification under id 5; the size check after launching shows the
        // activity removed it.
        notifications().notify(5, posted);
        // Starts TransparentActivity with the exact intent a tap would send, through create, start
        // and resume.
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, tapped(posted)).setup().get();
        assertEquals(TransparentActivity.class.getName(), tapped(posted).getComponent().getClassName());
        assertEquals(0, shadowOf(notifications()).size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdatedDialog);
        // Back is ignored: the dialog stays and the activity keeps running.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Only the OK button closes the dialog and finishes the activity.
        dialog.findViewById(R.id.dialog_push_ok).performClick();
        Host.idle(1);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
