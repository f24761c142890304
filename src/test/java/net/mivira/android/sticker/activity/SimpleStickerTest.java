/*
 * Checks the simple sticker editor end to end. The path runs from an empty widget's button into
 * the editor, through the character counter and automatic text sizing, to what OK and cancel leave
 * in the stored prefs, the widget view, its rows and the history file. open() builds an editor
 * from a given intent and idles. openStored() first places a widget and saves a label for it, so
 * the editor loads existing text.
 */
package net.mivira.android.sticker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.mivira.android.sticker.Host;
import net.mivira.android.sticker.R;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.widget.SimpleWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make text measurement real, which the text-size assertions rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimpleStickerTest {

    @Before
    public void setUp() {
        Host.runTasksInline();
    }

    static SimpleStickerActivity open(Intent intent) {
        SimpleStickerActivity activity = Robolectric.buildActivity(SimpleStickerActivity.class, intent).setup().get();
        Host.idle(3);
        return activity;
    }

    static View widget(int id) {
        // The shadow manager keeps the view last applied to this widget id, so it reflects the
        // latest widget update.
        return shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(id);
    }

    static void type(EditText edit, String text) {
        // Focus comes first, as when a user types, and setText then replaces the whole content in
        // one step.
        edit.requestFocus();
        edit.setText(text);
    }

    @Test
    public void emptyWidgetOpensTheEditorWhoseTextTheWidgetThenShows() throws Exception {
        int id = Host.place(SimpleWidget.class, R.layout.simple_widget_layout);
        View empty = widget(id).findViewById(R.id.widget_empty_btn);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Clicking the empty button is expected to start the simple editor for this same widget
        // id.
        empty.performClick();
        Host.idle(1);
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SimpleStickerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        SimpleStickerActivity activity = open(started);
        TextView counter = activity.findViewById(R.id.sim_left);
        assertEquals("300", counter.getText().toString());
        type(activity.findViewById(R.id.simple_main_edit), "  buy a present  ");
        // The counter counts raw characters. The typed text is 17 long with its four spaces, so
        // 300 - 17 = 283, while the stored label below is the trimmed 13-character text.
        assertEquals("283", counter.getText().toString());
        Host.idle(2);
        activity.findViewById(R.id.btn_ok).performClick();
        Host.idle(1);

        Host.assertConfigured(activity, id);
        WidgetPrefs stored = Host.stored(id);
        assertEquals("buy a present", stored.label);
        // The exact size depends on the resizer, so only its 9 to 34 range is checked.
        assertTrue(stored.size >= 9 && stored.size <= 34);
        assertEquals(View.GONE, widget(id).findViewById(R.id.widget_empty_btn).getVisibility());
        RemoteViewsService.RemoteViewsFactory rows = ProStickerTest.factory(id);
        assertEquals(1, rows.getCount());
        assertEquals("buy a present", ((TextView) ProStickerTest.apply(rows.getViewAt(0)).findViewById(R.id.item_text)).getText().toString());
        File history = new File(Environment.getExternalStorageDirectory(), "Sticker/Sticker" + id + ".txt");
        // The history file gains the label followed by a newline.
        assertTrue(new String(Files.readAllBytes(history.toPath())).contains("buy a present\n"));
    }

    static SimpleStickerActivity openStored(String label) {
        int id = Host.place(SimpleWidget.class, R.layout.simple_widget_layout);
        // Saved under the new id before the editor opens, so the editor starts with this label at
        // size 20.
        WidgetPrefs prefs = new WidgetPrefs();
        prefs.label = label;
        prefs.size = 20;
        prefs.saveWidget(Host.app(), id);
        return open(new Intent(Host.app(), SimpleStickerActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    @Test
    public void counterStopsInputAtZeroWithTheLimitAndNotWithoutIt() {
        SimpleStickerActivity activity = openStored("note");
        TextView counter = activity.findViewById(R.id.sim_left);
        EditText edit = activity.findViewById(R.id.simple_main_edit);
        assertEquals("note", edit.getText().toString());
        // The 4 characters of "note" leave 296 of 300. At 300 characters the counter reads 0 and
        // an appended character is refused.
        assertEquals("296", counter.getText().toString());
        type(edit, "x".repeat(300));
        assertEquals("0", counter.getText().toString());
        edit.append("y");
        assertEquals(300, edit.length());

        // Written before the second editor opens. With the limit removed, a 301st character is
        // accepted and the counter row is hidden.
        Host.app().getSharedPreferences("BluetoothWidget", 0).edit().putBoolean("RemoveLimitKey", true).commit();
        activity = openStored("note");
        edit = activity.findViewById(R.id.simple_main_edit);
        type(edit, "x".repeat(300));
        edit.append("y");
        assertEquals(301, edit.length());
        assertEquals(View.GONE, activity.findViewById(R.id.sim_left_layout).getVisibility());
    }

    @Test
    public void resizerKeepsTheTextSizeWithin9And34() {
        SimpleStickerActivity activity = openStored("x".repeat(300));
        EditText edit = activity.findViewById(R.id.simple_main_edit);
        // Idling lets the resizer settle. Text size in pixels divided by scaledDensity gives sp,
        // and 300 characters push it down to the 9 sp floor.
        Host.idle(10);
        float density = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(9f, edit.getTextSize() / density, 0.01f);
        type(edit, "a");
        // A single character lets the size grow again, but never past 34 sp.
        Host.idle(10);
        float grown = edit.getTextSize() / density;
        assertTrue(grown > 9f && grown <= 34f);
    }

    @Test
    public void cancelKeepsTheStoredTextAndAnEmptyTextKeepsTheEmptyButton() {
        SimpleStickerActivity activity = openStored("note");
        int id = activity.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        type(activity.findViewById(R.id.simple_main_edit), "changed");
        // Cancel finishes without saving the typed text.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("note", Host.stored(id).label);

        // Reusing the intent reopens the same widget. A text of one space is stored as empty, and
        // the widget shows its empty button again.
        activity = open(activity.getIntent());
        type(activity.findViewById(R.id.simple_main_edit), " ");
        activity.findViewById(R.id.btn_ok).performClick();
        Host.idle(1);
        assertEquals("", Host.stored(id).label);
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_empty_btn).getVisibility());
    }
}
