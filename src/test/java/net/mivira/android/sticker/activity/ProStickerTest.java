/*
 * Robolectric tests of the sticker editor StickerActivity with the StickerWidget provider: editing
 * plain text or a list with done marks, colour, bold and alarm, then checking what is stored,
 * drawn on the widget, scheduled and listed by MyService's row factory. The stored label separates
 * list rows with newlines and puts a STICKERDONE prefix on each done row. Other tests send the
 * provider's item click, update and deleted broadcasts directly and check the stored settings, the
 * 300 character counter and its removal flag, the history file, and the share and clean buttons.
 * CardsTest reuses several of the helpers.
 */
package net.mivira.android.sticker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import net.mivira.android.sticker.Host;
import net.mivira.android.sticker.R;
import net.mivira.android.sticker.receiver.AlarmReceiver;
import net.mivira.android.sticker.service.MyService;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.widget.StickerWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProStickerTest {

    @Before
    public void setUp() {
        Host.runTasksInline();
    }

    static StickerActivity open(int widgetId) {
        // No POSITION extra is given here.
        Intent intent = new Intent(Host.app(), StickerActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        StickerActivity activity = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        Host.idle(3);
        return activity;
    }

    static View row(Activity activity, int position, int view) {
        RecyclerView list = activity.findViewById(R.id.sticker_recycler);
        // The holder is looked up by adapter position and exists only for a row that has been laid
        // out.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    static void type(View view, String text) {
        EditText edit = (EditText) view;
        edit.requestFocus();
        edit.setText(text);
        // The cursor goes to the end, so a later append continues after the text.
        edit.setSelection(text.length());
    }

    static Calendar tomorrowAt(int hour, int minute) {
        // Only the day, hour and minute are set, so seconds and milliseconds stay those of now;
        // callers therefore compare times in whole minutes.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    /** Picks the date, then the time, in the pickers the alarm button opens. */
    static void pickAlarm(Calendar when) {
        // Confirming the date picker opens the time picker, which is why the latest dialog is
        // fetched again after the idle.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(1);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(1);
    }

    static RemoteViewsService.RemoteViewsFactory factory(int widgetId) {
        MyService service = Robolectric.setupService(MyService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent(Host.app(), MyService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        return factory;
    }

    static View apply(RemoteViews views) {
        // RemoteViews.apply needs a parent to inflate into; the FrameLayout serves only as that
        // parent and is never attached.
        return views.apply(Host.app(), new FrameLayout(Host.app()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listWithDoneMarkColourBoldAndAlarmIsSavedAndShownOnTheWidget() {
        int id = Host.place(StickerWidget.class, R.layout.widget_layout);
        StickerActivity activity = open(id);

        // List mode is switched on before typing, so the text goes into separate rows.
        activity.findViewById(R.id.as_list_check).performClick();
        Host.idle(1);
        type(row(activity, 0, R.id.item_editor_text), "milk");
        ((EditText) row(activity, 0, R.id.item_editor_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle(1);
        type(row(activity, 1, R.id.item_editor_text), "bread");
        // Checking row 0 is what puts the STICKERDONE prefix on "milk" in the stored label.
        row(activity, 0, R.id.item_editor_check).performClick();
        ((SeekBar) activity.findViewById(R.id.color_seek)).setProgress(3);
        activity.findViewById(R.id.bold_check).performClick();
        activity.findViewById(R.id.alarm_check).performClick();
        Host.idle(1);
        Calendar when = tomorrowAt(9, 30);
        pickAlarm(when);
        activity.findViewById(R.id.btn_ok).performClick();
        Host.idle(1);

        Host.assertConfigured(activity, id);
        WidgetPrefs stored = Host.stored(id);
        assertEquals("STICKERDONEmilk\nbread", stored.label);
        assertEquals(3, stored.color);
        assertTrue(stored.bold);
        assertTrue(stored.asList);
        assertEquals(when.getTimeInMillis() / 60000, stored.alarmTime.getTimeInMillis() / 60000);

        View widget = shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id);
        int[] colors = Host.app().getResources().getIntArray(R.array.colors_arr);
        assertEquals(colors[3], ((ColorDrawable) widget.findViewById(R.id.widget_back).getBackground()).getColor());
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Host.shown(id).draw(new Canvas(drawn));
        // A pixel near the bottom of the 300 by 300 widget is compared per channel (shifts 0, 8
        // and 16 give blue, green and red; alpha is skipped) within a tolerance of 64.
        int pixel = drawn.getPixel(150, 290);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(colors[3] >> shift & 0xFF, pixel >> shift & 0xFF, 64);
        }
        TextView timer = widget.findViewById(R.id.widget_timer_text);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertFalse(timer.getText().toString().isEmpty());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_empty_btn).getVisibility());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(stored.alarmTime.getTimeInMillis(), alarm.getTriggerAtMs());
        // The alarm fires at the stored alarm time and is delivered to AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        RemoteViewsService.RemoteViewsFactory rows = factory(id);
        assertEquals(2, rows.getCount());
        View milk = apply(rows.getViewAt(0));
        Spanned milkText = (Spanned) ((TextView) milk.findViewById(R.id.item_text)).getText();
        assertEquals("milk", milkText.toString());
        // The done row carries one strikethrough span over its four characters and the checked
        // box; the open row shows the unchecked box.
        assertEquals(1, milkText.getSpans(0, 4, StrikethroughSpan.class).length);
        assertEquals(R.drawable.bw_check_on, shadowOf(((ImageView) milk.findViewById(R.id.item_check)).getDrawable()).getCreatedFromResId());
        View bread = apply(rows.getViewAt(1));
        assertEquals("bread", ((TextView) bread.findViewById(R.id.item_text)).getText().toString());
        assertEquals(R.drawable.bw_check_off, shadowOf(((ImageView) bread.findViewById(R.id.item_check)).getDrawable()).getCreatedFromResId());
    }

    static void clickItem(Class<?> provider, int widgetId, boolean settings, int position) {
        // Sent explicitly to the provider class; SETTINGS false toggles or deletes at POSITION,
        // true opens the editor there, as the tests show.
        Intent click = new Intent(Host.app(), provider).setAction("net.mivira.android.sticker.widget.itemonclick")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("SETTINGS", settings).putExtra("POSITION", position);
        Host.app().sendBroadcast(click);
        Host.idle(1);
    }

    static int store(String label, boolean asList, Calendar alarm) {
        int id = Host.place(StickerWidget.class, R.layout.widget_layout);
        WidgetPrefs prefs = new WidgetPrefs();
        prefs.label = label;
        prefs.asList = asList;
        // A null alarm stores a widget without an alarm.
        prefs.alarmTime = alarm;
        prefs.saveWidget(Host.app(), id);
        return id;
    }

    @Test
    public void widgetRowClicksToggleTheDoneMarkOrOpenTheEditorAtThatRow() {
        int id = store("milk\nbread", true, null);
        // Each non-settings click on row 1 adds or removes the STICKERDONE prefix of that row
        // only.
        clickItem(StickerWidget.class, id, false, 1);
        assertEquals("milk\nSTICKERDONEbread", Host.stored(id).label);
        clickItem(StickerWidget.class, id, false, 1);
        assertEquals("milk\nbread", Host.stored(id).label);

        clickItem(StickerWidget.class, id, true, 1);
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(StickerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(1, started.getIntExtra("POSITION", -1));
    }

    @Test
    public void pastAlarmSmashesTheWidgetAndCancelsItsAlarmWhileNoAlarmHidesTheTimer() {
        int id = store("call", false, tomorrowAt(8, 0));
        // With a future alarm stored, the update schedules it.
        Host.update(StickerWidget.class, id);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());

        WidgetPrefs prefs = Host.stored(id);
        // The stored alarm is moved three days back into the past; the next update smashes the
        // background and cancels the alarm.
        prefs.alarmTime.add(Calendar.DAY_OF_MONTH, -3);
        prefs.saveWidget(Host.app(), id);
        Host.update(StickerWidget.class, id);
        View widget = shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id);
        assertEquals(R.drawable.smashed_bg, shadowOf(widget.findViewById(R.id.widget_bg_image).getBackground()).getCreatedFromResId());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With no alarm the timer is hidden and the background is plain.
        prefs.alarmTime = null;
        prefs.saveWidget(Host.app(), id);
        Host.update(StickerWidget.class, id);
        widget = shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_timer_text).getVisibility());
        assertEquals(R.drawable.white, shadowOf(widget.findViewById(R.id.widget_bg_image).getBackground()).getCreatedFromResId());
    }

    @Test
    public void cancelAndBackLeaveTheStoredWidgetAsItWas() {
        int id = store("milk", false, null);
        StickerActivity activity = open(id);
        type(row(activity, 0, R.id.item_editor_text), "bread");
        // Cancel finishes without saving, so the edit "bread" is dropped.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        activity = open(id);
        type(row(activity, 0, R.id.item_editor_text), "bread");
        // Back behaves like cancel, so the stored label is still "milk" after both.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("milk", Host.stored(id).label);
    }

    @Test
    public void cleanLeavesOneEmptyEntryAndShareSendsTheJoinedText() {
        int id = store("STICKERDONEmilk\nbread", true, null);
        StickerActivity activity = open(id);
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share sends the stored label as it is, done marks included, inside a chooser intent.
        assertEquals("STICKERDONEmilk\nbread", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.btn_clean).performClick();
        Host.idle(1);
        RecyclerView list = activity.findViewById(R.id.sticker_recycler);
        // Clean leaves one empty row rather than an empty list.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("", ((EditText) row(activity, 0, R.id.item_editor_text)).getText().toString());
    }

    @Test
    public void counterShowsWhatIsLeftOf300AndStopsInputAtZeroUnlessTheLimitIsRemoved() {
        int id = store("", false, null);
        StickerActivity activity = open(id);
        TextView counter = activity.findViewById(R.id.sim_left);
        // A fresh editor shows the full budget of 300.
        assertEquals("300", counter.getText().toString());
        EditText edit = (EditText) row(activity, 0, R.id.item_editor_text);
        type(edit, "x".repeat(120));
        assertEquals("180", counter.getText().toString());
        // Replacing the text with 300 characters leaves 0, and the extra "y" is refused, so the
        // length stays 300.
        type(edit, "x".repeat(300));
        assertEquals("0", counter.getText().toString());
        edit.append("y");
        assertEquals(300, edit.getText().length());

        // Flags are read in onCreate, so a new editor is opened to see this one take effect.
        Host.app().getSharedPreferences("BluetoothWidget", 0).edit().putBoolean("RemoveLimitKey", true).commit();
        activity = open(id);
        assertEquals(View.GONE, activity.findViewById(R.id.sim_left_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.remove_limit).getVisibility());
        edit = (EditText) row(activity, 0, R.id.item_editor_text);
        type(edit, "x".repeat(300));
        edit.append("y");
        // Without the limit, a character beyond 300 is kept.
        assertEquals(301, edit.getText().length());
    }

    @Test
    public void okAppendsTheNewTextToTheHistoryFileOnlyWithSaveAll() throws Exception {
        int id = store("milk", false, null);
        StickerActivity activity = open(id);
        type(row(activity, 0, R.id.item_editor_text), "bread");
        // No SaveAllKey has been written yet and the history file still gets the text, so saving
        // history is on by default.
        activity.findViewById(R.id.btn_ok).performClick();
        File history = new File(Environment.getExternalStorageDirectory(), "Sticker/Sticker" + id + ".txt");
        // writeLogFile ends each entry with a blank line, so "bread\n" matches the saved label.
        assertTrue(new String(Files.readAllBytes(history.toPath())).contains("bread\n"));

        Host.app().getSharedPreferences("BluetoothWidget", 0).edit().putBoolean("SaveAllKey", false).commit();
        history.delete();
        activity = open(id);
        activity.findViewById(R.id.btn_ok).performClick();
        // With the flag false, the OK press writes no file at all.
        assertFalse(history.exists());
    }

    @Test
    public void deletingTheWidgetRemovesItsKeys() {
        int id = store("milk", false, tomorrowAt(8, 0));
        Intent deleted = new Intent(Host.app(), StickerWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Host.app().sendBroadcast(deleted);
        Host.idle(1);
        // After the deleted broadcast nothing of the widget remains: loading reports it absent, no
        // key ending in Key or Label plus the id is left, and no alarm is stored.
        assertFalse(Host.stored(id).loadWidget(Host.app(), id));
        assertTrue(Host.app().getSharedPreferences("BluetoothWidget", 0).getAll().keySet().stream().noneMatch(k -> k.endsWith("Key" + id) || k.endsWith("Label" + id)));
        assertNull(Host.stored(id).alarmTime);
    }
}
