/*
 * Drives each of the three sticker editors through its settings dialog, its purchase states, its
 * closing ad and its splash screen. The class is parameterized, so every test runs once per
 * editor. Each run places a widget of the matching provider in setUp, opens the editor on that
 * widget id through controller(), and reaches the dialog with settings(). Purchase data comes from
 * the static lists in c_2; tests fill them before opening the editor, and tearDown empties them.
 * The Watched subclasses record onAdClosed, so a test can tell whether the editor finished through
 * its ad or directly.
 */
package net.mivira.android.sticker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import c.b.a.a.a.c_2;
import c.b.a.a.a.h;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import net.mivira.android.sticker.Host;
import net.mivira.android.sticker.R;
import net.mivira.android.sticker.dialog.SettingsDialog;
import net.mivira.android.sticker.view.SplashScreenView;
import net.mivira.android.sticker.widget.SVWidget;
import net.mivira.android.sticker.widget.SimpleWidget;
import net.mivira.android.sticker.widget.StickerWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings, purchases, ads and splash, the same in each of the three editors.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SettingsAdsTest {

    /** The editors, each telling whether its ad closed. */
    public static class WatchedPro extends StickerActivity {
        /**
         * Set only by onAdClosed below, so it stays false when the editor finishes without an ad.
         */
        boolean adClosed;

        @Override
        public void onAdClosed() {
            // Recorded before delegating, so the flag is already set even if the superclass call
            // finishes the editor.
            adClosed = true;
            super.onAdClosed();
        }
    }

    /**
     * Same hook as WatchedPro, for the simple editor. The three classes share no watched
     * supertype, so adClosed below reads each one's own field.
     */
    public static class WatchedSimple extends SimpleStickerActivity {
        boolean adClosed;

        @Override
        public void onAdClosed() {
            adClosed = true;
            super.onAdClosed();
        }
    }

    /**
     * Same hook again, for the cards editor.
     */
    public static class WatchedCards extends SVActivity {
        boolean adClosed;

        @Override
        public void onAdClosed() {
            adClosed = true;
            super.onAdClosed();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> editors() {
        // Each row holds an editor class, a widget provider and a widget layout. The runner builds
        // one instance per row through the constructor, and the name pattern labels each run with
        // its editor class.
        return Arrays.asList(new Object[][] {
                {WatchedPro.class, StickerWidget.class, R.layout.widget_layout},
                {WatchedSimple.class, SimpleWidget.class, R.layout.simple_widget_layout},
                {WatchedCards.class, SVWidget.class, R.layout.widget_stack_view}});
    }

    private final Class<? extends BaseActivity> editor;
    private final Class<? extends AppWidgetProvider> provider;
    private final int layout;
    /**
     * Set afresh in setUp for every run, so each test edits its own newly placed widget.
     */
    private int widgetId;

    public SettingsAdsTest(Class<? extends BaseActivity> editor, Class<? extends AppWidgetProvider> provider, int layout) {
        this.editor = editor;
        this.provider = provider;
        this.layout = layout;
    }

    @Before
    public void setUp() {
        Host.runTasksInline();
        widgetId = Host.place(provider, layout);
    }

    @After
    public void tearDown() {
        // LISTED and OWNED are static, so entries one test adds would carry into the next run.
        // Emptying both after every test makes each test start with no entries.
        c_2.LISTED.clear();
        c_2.OWNED.clear();
    }

    ActivityController<? extends BaseActivity> controller() {
        Intent intent = new Intent(Host.app(), editor).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(editor, intent).setup();
        // setup() runs create, start and resume. Idling 3 afterwards is long enough for the splash
        // to be gone, as the splash test below checks, so callers get the editor itself.
        Host.idle(3);
        return controller;
    }

    BaseActivity open() {
        return controller().get();
    }

    /**
     * Works for any view that opens the settings dialog; both btn_settings and remove_limit are
     * used. The latest dialog must be a showing SettingsDialog, or the assertions fail before the
     * cast.
     */
    static SettingsDialog settings(BaseActivity activity, int button) {
        activity.findViewById(button).performClick();
        Host.idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SettingsDialog);
        assertTrue(dialog.isShowing());
        return (SettingsDialog) dialog;
    }

    /**
     * Returns the raw visibility int, so it compares directly with View.VISIBLE or View.GONE.
     */
    static int shown(View view) {
        return view.getVisibility();
    }

    @Test
    public void settingsShowWhatTheStoreListsAndClosingEndsTheLoadingLayout() {
        // Only the limit product is listed. The expected limit button text is its two strings
        // joined by one space, while the ad button keeps its plain resource text.
        h product = new h();
        product.b = Host.app().getString(R.string.remove_limit_id);
        product.d = "No limit";
        product.p = "$0.99";
        c_2.LISTED.add(product);
        BaseActivity activity = open();
        SettingsDialog dialog = settings(activity, R.id.btn_settings);
        // The loading layout stays up while the dialog is open and is expected to go once the
        // dialog closes.
        assertEquals(View.VISIBLE, shown(activity.findViewById(R.id.progress_layout)));
        Button removeLimit = dialog.findViewById(R.id.settings_disable_limit_btn);
        assertEquals("No limit $0.99", removeLimit.getText().toString());
        Button disableAd = dialog.findViewById(R.id.settings_disable_ad_btn);
        assertEquals(activity.getString(R.string.disable_ad), disableAd.getText().toString());

        // Rate us closes the dialog and starts a view intent for the app's store page.
        dialog.findViewById(R.id.settings_rate_us_btn).performClick();
        Host.idle(1);
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, shown(activity.findViewById(R.id.progress_layout)));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.mivira.android.sticker", store.getDataString());

        // The remove_limit button opens the same dialog. Leaving it by back starts nothing and
        // keeps the editor open.
        dialog = settings(activity, R.id.remove_limit);
        dialog.findViewById(R.id.settings_back_btn).performClick();
        Host.idle(1);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveStickersCheckDecidesWhetherOkWritesTheHistoryFile() {
        BaseActivity activity = open();
        SettingsDialog dialog = settings(activity, R.id.btn_settings);
        CheckBox saveAll = dialog.findViewById(R.id.save_all_check);
        // Saving every sticker is on by default. One click stores false under SaveAllKey at once,
        // before the dialog is left.
        assertTrue(saveAll.isChecked());
        saveAll.performClick();
        assertFalse(Host.app().getSharedPreferences("BluetoothWidget", 0).getBoolean("SaveAllKey", true));
        dialog.findViewById(R.id.settings_back_btn).performClick();
        // With saving off, OK must not create this widget's history file.
        activity.findViewById(R.id.btn_ok).performClick();
        Host.idle(1);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Sticker/Sticker" + widgetId + ".txt").exists());
    }

    @Test
    public void unpaidPurchasesKeepTheLimitAndTheAds() {
        BaseActivity activity = open();
        // Both purchase buttons are clicked with nothing owned, each from a freshly opened dialog.
        // Afterwards the ads, the counter and the remove button all stay, and neither key is set.
        settings(activity, R.id.btn_settings).findViewById(R.id.settings_disable_ad_btn).performClick();
        Host.idle(1);
        settings(activity, R.id.btn_settings).findViewById(R.id.settings_disable_limit_btn).performClick();
        Host.idle(1);
        assertEquals(View.VISIBLE, shown(activity.findViewById(R.id.advertisement_holder)));
        assertEquals(View.VISIBLE, shown(activity.findViewById(R.id.sim_left_layout)));
        assertEquals(View.VISIBLE, shown(activity.findViewById(R.id.remove_limit)));
        assertFalse(Host.app().getSharedPreferences("BluetoothWidget", 0).getBoolean("RemoveLimitKey", false));
        assertFalse(Host.app().getSharedPreferences("BluetoothWidget", 0).getBoolean("DisableAdKey", false));
    }

    @Test
    public void ownedFeaturesAreAppliedOnTheNextLoad() {
        // Both ids are owned before opening. The counter is still visible at first, and the
        // features take effect only once the settings dialog closes, which hides the counter, the
        // remove button and the ad holder.
        c_2.OWNED.add(Host.app().getString(R.string.remove_limit_id));
        c_2.OWNED.add(Host.app().getString(R.string.disable_ad_id));
        BaseActivity activity = open();
        assertEquals(View.VISIBLE, shown(activity.findViewById(R.id.sim_left_layout)));
        SettingsDialog dialog = settings(activity, R.id.btn_settings);
        assertEquals(View.GONE, shown(dialog.findViewById(R.id.settings_disable_limit_btn)));
        assertEquals(View.GONE, shown(dialog.findViewById(R.id.settings_disable_ad_btn)));
        dialog.findViewById(R.id.settings_back_btn).performClick();
        Host.idle(1);
        assertEquals(View.GONE, shown(activity.findViewById(R.id.sim_left_layout)));
        assertEquals(View.GONE, shown(activity.findViewById(R.id.remove_limit)));
        assertEquals(View.GONE, shown(activity.findViewById(R.id.advertisement_holder)));
        // With ads disabled, OK finishes directly, so the ad hook is never called.
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(adClosed(activity));
    }

    @Test
    public void okShowsAnAdWhoseCloseFinishesTheEditor() {
        BaseActivity activity = open();
        // Without purchases, OK goes through the ad. By the time the click returns, the ad has
        // closed and the editor is finishing.
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(adClosed(activity));
        assertTrue(activity.isFinishing());
    }

    /**
     * Only the three Watched classes reach here; any other editor fails the final cast.
     */
    static boolean adClosed(BaseActivity activity) {
        if (activity instanceof WatchedPro) {
            return ((WatchedPro) activity).adClosed;
        }
        return activity instanceof WatchedSimple ? ((WatchedSimple) activity).adClosed : ((WatchedCards) activity).adClosed;
    }

    /**
     * Searches only the direct children of the content frame and returns null when no splash is
     * attached.
     */
    static SplashScreenView splash(BaseActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SplashScreenView) {
                return (SplashScreenView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void splashShowsOnAFreshOpenAndSlidesAwayButNotAfterARotation() {
        Intent intent = new Intent(Host.app(), editor).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Built directly rather than through controller(), because that helper idles and would let
        // the splash go before it is checked.
        ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(editor, intent).setup();
        SplashScreenView splash = splash(controller.get());
        assertEquals(View.VISIBLE, splash.getVisibility());
        Host.idle(3);
        assertEquals(View.GONE, splash.getVisibility());
        // Recreating keeps the saved state as a rotation does, and the new activity is expected to
        // attach no splash.
        controller.recreate();
        assertNull(splash(controller.get()));
    }
}
