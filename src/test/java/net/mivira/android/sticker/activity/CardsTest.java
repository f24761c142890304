/*
 * Robolectric tests of the card editor SVActivity and the SVWidget stack widget: cards are typed,
 * coloured and timed in the editor, saved as a JSON label through Sticker, shown as pages by
 * MyService's stack factory and backed by one alarm per timed card. Helpers open the editor, find
 * cards by their page number, type, tap and read page colours, while storeCards and sticker write
 * widgets straight into storage so a test can start from any set of cards. setUp makes background
 * tasks run inline so loading finishes within the idle calls, and NATIVE graphics gives real
 * pixels for colour checks.
 */
package net.mivira.android.sticker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterViewAnimator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import net.mivira.android.sticker.Host;
import net.mivira.android.sticker.R;
import net.mivira.android.sticker.dialog.ColorPickerDialog;
import net.mivira.android.sticker.service.MyService;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.widget.SVWidget;
import net.mivira.android.sticker.widget2.Sticker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTest {

    @Before
    public void setUp() {
        Host.runTasksInline();
    }

    static SVActivity open(int widgetId, int position) {
        // Tests pass -1 where no particular starting card is wanted.
        Intent intent = new Intent(Host.app(), SVActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("POSITION", position);
        SVActivity activity = Robolectric.buildActivity(SVActivity.class, intent).setup().get();
        // Three seconds let loading and the first layout finish before the test looks at cards.
        Host.idle(3);
        return activity;
    }

    /** The card the stack shows for a position, found by its page number. */
    static View card(Activity activity, int position) {
        // The stack's children need not follow card order, so the page number, one above the
        // position, identifies a card: position 1 matches the text "2".
        ViewGroup stack = activity.findViewById(R.id.sticker_stack_view);
        for (int i = 0; i < stack.getChildCount(); i++) {
            View child = stack.getChildAt(i);
            TextView page = child.findViewById(R.id.page_number);
            if (page != null && page.getText().toString().equals(String.valueOf(position + 1))) {
                return child;
            }
        }
        throw new AssertionError("no card " + position);
    }

    static void type(Activity activity, int position, String text) {
        EditText edit = card(activity, position).findViewById(R.id.item_editor_text);
        edit.requestFocus();
        edit.setText(text);
        // One idle lets work started by the text change run before the caller checks the result.
        Host.idle(1);
    }

    static RemoteViewsService.RemoteViewsFactory pages(int widgetId) {
        MyService service = Robolectric.setupService(MyService.class);
        // IS_STACK_VIEW true asks for the page factory; without it, as in ProStickerTest.factory,
        // list rows come back.
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent(Host.app(), MyService.class)
                .putExtra("IS_STACK_VIEW", true).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // onCreate is called by hand since no widget host binds the service here.
        factory.onCreate();
        return factory;
    }

    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point ten milliseconds apart make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static int backgroundColour(View page) {
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((ImageView) page.findViewById(R.id.widget_back)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void twoCardsWithColourAndTimerAreSavedAsJsonAndShownAsPagesWithOneAlarm() {
        int id = Host.place(SVWidget.class, R.layout.widget_stack_view);
        SVActivity activity = open(id, -1);
        // A new widget starts with one empty card.
        assertEquals(1, cardCount(activity));
        type(activity, 0, "call mum");
        activity.findViewById(R.id.btn_add).performClick();
        Host.idle(1);
        // The add button put the new card at position 0, so "pay rent" goes there and "call mum"
        // moves to 1, as the stored order checked below shows.
        type(activity, 0, "pay rent");

        card(activity, 0).findViewById(R.id.item_color_button).performClick();
        Host.idle(1);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        View colours = picker.findViewById(R.id.colorPickerView);
        // Two thirds across and a quarter down picks a colour from the picker view, and the
        // indicator's colour is read back instead of predicted.
        touch(colours, colours.getWidth() * 2 / 3f, colours.getHeight() / 4f);
        int picked = ((ColorDrawable) picker.findViewById(R.id.colorIndicator).getBackground()).getColor();
        picker.findViewById(R.id.ok).performClick();
        Host.idle(1);

        card(activity, 1).findViewById(R.id.item_timer_button).performClick();
        Host.idle(1);
        // tomorrowAt keeps the current seconds, so the timer is compared below after integer
        // division by 60000, which drops seconds and milliseconds.
        Calendar when = ProStickerTest.tomorrowAt(7, 45);
        ProStickerTest.pickAlarm(when);
        activity.findViewById(R.id.btn_ok).performClick();
        Host.idle(1);

        Host.assertConfigured(activity, id);
        List<Sticker> cards = Sticker.fromJson(Host.stored(id).label);
        assertEquals(2, cards.size());
        assertEquals("pay rent", cards.get(0).getText());
        assertEquals(picked, cards.get(0).getColor());
        // -4225 is the colour the card whose colour was never picked keeps, as card 1 shows; this
        // check makes sure the touch chose something else.
        assertNotEquals(-4225, picked);
        assertEquals(0, cards.get(0).getTimestamp());
        assertEquals("call mum", cards.get(1).getText());
        assertEquals(-4225, cards.get(1).getColor());
        assertEquals(when.getTimeInMillis() / 60000, cards.get(1).getTimestamp() / 60000);
        assertTrue(cards.get(0).getTextSize() >= 9 && cards.get(0).getTextSize() <= 34);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(cards.get(1).getTimestamp(), alarm.getTriggerAtMs());
        // The request code is 1000 plus the widget id, and the intent carries widget type 2, page
        // 1 (the timed card's position) and the widget id.
        assertEquals(1000 + id, shadowOf(alarm.operation).getRequestCode());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(2, fired.getIntExtra("WidgetType", 0));
        assertEquals(1, fired.getIntExtra("WidgetPage", 0));
        assertEquals(id, fired.getIntExtra("widget_id", 0));

        RemoteViewsService.RemoteViewsFactory pages = pages(id);
        assertEquals(2, pages.getCount());
        View first = ProStickerTest.apply(pages.getViewAt(0));
        assertEquals("pay rent", ((TextView) first.findViewById(R.id.item_text)).getText().toString());
        assertEquals("1", ((TextView) first.findViewById(R.id.page_number)).getText().toString());
        assertEquals("", ((TextView) first.findViewById(R.id.timer_info)).getText().toString());
        // The page bitmap is opaque, so the expected value is the picked colour with its alpha
        // byte forced to 0xFF; a pick of 0x80336699 would be drawn as 0xFF336699.
        assertEquals(picked | 0xFF000000, backgroundColour(first));
        View second = ProStickerTest.apply(pages.getViewAt(1));
        assertEquals("call mum", ((TextView) second.findViewById(R.id.item_text)).getText().toString());
        assertEquals("2", ((TextView) second.findViewById(R.id.page_number)).getText().toString());
        // The timed card's page shows timer text, while the untimed one shows none.
        assertTrue(((TextView) second.findViewById(R.id.timer_info)).getText().length() > 0);
        assertEquals(-4225, backgroundColour(second));
    }

    /**
     * Writes the cards straight into the settings of a new stack widget with asList set, skipping
     * the editor.
     */
    public static int storeCards(Sticker... cards) {
        int id = Host.place(SVWidget.class, R.layout.widget_stack_view);
        WidgetPrefs prefs = new WidgetPrefs();
        prefs.label = Sticker.toJson(List.of(cards));
        prefs.asList = true;
        prefs.saveWidget(Host.app(), id);
        return id;
    }

    public static Sticker sticker(String text, long timestamp) {
        // A timestamp of 0 stands for no timer, as the untimed card's stored value shows.
        Sticker sticker = new Sticker(text);
        sticker.setTimestamp(timestamp);
        return sticker;
    }

    static int cardCount(Activity activity) {
        return ((AdapterView<?>) activity.findViewById(R.id.sticker_stack_view)).getAdapter().getCount();
    }

    @Test
    public void widgetDeleteRemovesTheCardAndItsAlarmOrBlanksTheLastAndTapsOpenTheEditor() {
        int id = Host.place(SVWidget.class, R.layout.widget_stack_view);
        Host.update(SVWidget.class, id);
        // A tap in the middle of the 300 by 300 widget opens the editor for that widget.
        touch(Host.shown(id), 150, 150);
        Host.idle(1);
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SVActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        long later = System.currentTimeMillis() + 3600000;
        id = storeCards(sticker("a", later), sticker("b", later + 60000));
        Host.update(SVWidget.class, id);
        // A non-settings click on position 0 deletes card "a"; the alarm left for "b" now points
        // at page 0, its new position.
        ProStickerTest.clickItem(SVWidget.class, id, false, 0);
        List<Sticker> cards = Sticker.fromJson(Host.stored(id).label);
        assertEquals(1, cards.size());
        assertEquals("b", cards.get(0).getText());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(Host.app().getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(later + 60000, alarms.get(0).getTriggerAtMs());
        assertEquals(0, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("WidgetPage", -1));
        // Deleting the only card leaves one blank card rather than none.
        ProStickerTest.clickItem(SVWidget.class, id, false, 0);
        cards = Sticker.fromJson(Host.stored(id).label);
        assertEquals(1, cards.size());
        assertEquals("", cards.get(0).getText());

        id = storeCards(sticker("a", 0), sticker("b", 0));
        // A settings click opens the editor with POSITION 1, and the built editor shows that card
        // first.
        ProStickerTest.clickItem(SVWidget.class, id, true, 1);
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(SVActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("POSITION", -1));
        SVActivity activity = Robolectric.buildActivity(SVActivity.class, started).setup().get();
        Host.idle(3);
        assertEquals(1, ((AdapterViewAnimator) activity.findViewById(R.id.sticker_stack_view)).getDisplayedChild());
    }

    @Test
    public void pastTimerSmashesThePageBackground() {
        // A timer a minute in the past changes the page background away from the default colour
        // while keeping it visible, with nonzero alpha.
        int id = storeCards(sticker("late", System.currentTimeMillis() - 60000));
        int background = backgroundColour(ProStickerTest.apply(pages(id).getViewAt(0)));
        assertNotEquals(-4225, background);
        assertNotEquals(0, Color.alpha(background));
    }

    @Test
    public void editorDeleteRemovesACardOrEmptiesTheLastAndTimerButtonClearsATimer() {
        int id = storeCards(sticker("a", 0), sticker("b", System.currentTimeMillis() + 3600000));
        SVActivity activity = open(id, -1);
        // The timer button on a card that has a timer clears it, so its timer text goes empty.
        card(activity, 1).findViewById(R.id.item_timer_button).performClick();
        Host.idle(1);
        assertEquals("", ((TextView) card(activity, 1).findViewById(R.id.timer_info)).getText().toString());
        card(activity, 0).findViewById(R.id.item_editor_delete).performClick();
        Host.idle(1);
        assertEquals(1, cardCount(activity));
        // With one card left, delete blanks it instead of removing it, so the count stays 1.
        card(activity, 0).findViewById(R.id.item_editor_delete).performClick();
        Host.idle(1);
        assertEquals(1, cardCount(activity));
        activity.findViewById(R.id.btn_ok).performClick();
        List<Sticker> cards = Sticker.fromJson(Host.stored(id).label);
        assertEquals(1, cards.size());
        assertEquals("", cards.get(0).getText());
        // The stored card has neither text nor timer: "b" lost its timer to the button and its
        // text to the blanking delete.
        assertEquals(0, cards.get(0).getTimestamp());
    }

    @Test
    public void editorOkCancelsTheAlarmOfTheSlotADeletedCardFrees() throws Exception {
        long later = System.currentTimeMillis() + 3600000;
        int id = storeCards(sticker("Call the plumber", later), sticker("Defrost the freezer", later + 60000));
        // The update schedules alarms for both timed cards before the editor opens.
        Host.update(SVWidget.class, id);
        SVActivity activity = open(id, -1);
        card(activity, 1).findViewById(R.id.item_editor_delete).performClick();
        Host.idle(1);
        activity.findViewById(R.id.btn_ok).performClick();
        Host.idle(1);
        // Every alarm still set is fired; the test expects exactly one notification, under the
        // widget id, with the text of the card that remains.
        Host.fireAlarms();
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Call the plumber", shadowOf(shadowOf(notifications).getNotification(id)).getContentText().toString());
    }

    @Test
    public void allCardsShareThe300CharacterBudgetAndTheTextSizeFollowsTheCardHeight() {
        int id = storeCards(sticker("", 0), sticker("", 0));
        Bundle options = new Bundle();
        // All four size options are 250, giving a fixed square from which the editor can size its
        // cards.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        AppWidgetManager.getInstance(Host.app()).updateAppWidgetOptions(id, options);
        SVActivity activity = open(id, -1);
        TextView counter = activity.findViewById(R.id.sim_left);
        type(activity, 0, "x".repeat(250));
        // 250 of the shared 300 characters are used, leaving 50.
        assertEquals("50", counter.getText().toString());
        type(activity, 1, "y");
        // Card 1 may take only the 50 characters left, so 80 are cut to 50 and the counter reads
        // 0.
        type(activity, 1, "y".repeat(80));
        assertEquals("0", counter.getText().toString());
        EditText second = card(activity, 1).findViewById(R.id.item_editor_text);
        assertEquals(50, second.length());

        type(activity, 0, "x".repeat(40));
        EditText first = card(activity, 0).findViewById(R.id.item_editor_text);
        // Five seconds let the size fitting settle after the text shrinks to 40 characters.
        Host.idle(5);
        float size = first.getTextSize();
        assertTrue(size < 34 && size > 9);
        int usable = first.getHeight() - first.getPaddingTop() - first.getPaddingBottom();
        // The lines at the fitted size must fit into the editor's height minus its padding.
        assertTrue(first.getLineCount() * first.getLineHeight() <= usable);
    }
}
