/*
 * Exercises the start screen after the first run. It covers exporting stored widget texts to the
 * Sticker folder, the storage permission request, the history list and file viewer, the side menu
 * and the back key, pinning new widgets, and the separate restore entry. screen() saves the
 * warning and tutorial flags before building StartActivity, so each test chooses whether the
 * tutorial page runs, and start() also idles so that page's work is done. store() saves a label
 * under a widget id, which the export and restore views read back.
 */
package net.mivira.android.sticker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.mivira.android.sticker.Host;
import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.RestoreActivity;
import net.mivira.android.sticker.activity.SVActivity;
import net.mivira.android.sticker.activity.SimpleStickerActivity;
import net.mivira.android.sticker.activity.StartActivity;
import net.mivira.android.sticker.activity.StickerActivity;
import net.mivira.android.sticker.util2.WidgetPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Before
    public void setUp() {
        Host.runTasksInline();
    }

    static ActivityController<StartActivity> screen(boolean tutorial) {
        // The warning is always turned off; only the tutorial flag varies.
        WidgetPrefs flags = new WidgetPrefs();
        flags.showWarning = false;
        flags.showTutorial = tutorial;
        flags.saveShowWarning(Host.app());
        flags.saveShowTutorial(Host.app());
        // Returned without idling, so a caller can drive the lifecycle before any posted work
        // runs.
        return Robolectric.buildActivity(StartActivity.class).setup();
    }

    static StartActivity start(boolean tutorial) {
        StartActivity activity = screen(tutorial).get();
        Host.idle(3);
        return activity;
    }

    static void store(int id, String label) {
        WidgetPrefs prefs = new WidgetPrefs();
        prefs.label = label;
        prefs.saveWidget(Host.app(), id);
    }

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Sticker");
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void tutorialExportsEveryStoredWidgetOnceWhenStorageIsGranted() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The leading STICKERDONE marker is left out of the export. File 3 ends with a header
        // closing in dashes, then milk and bread, then a blank line; the header's middle is not
        // checked.
        store(3, "STICKERDONEmilk\nbread");
        store(8, "call mum");
        start(true);
        String three = read(new File(folder(), "Sticker3.txt"));
        assertTrue(three.startsWith("----------  "));
        assertTrue(three.endsWith("  ----------\nmilk\nbread\n\n"));
        assertTrue(read(new File(folder(), "Sticker8.txt")).endsWith("call mum\n\n"));

        // A second tutorial run leaves the file unchanged, so each widget is exported only once.
        start(true);
        assertEquals(three, read(new File(folder(), "Sticker3.txt")));
    }

    @Test
    public void anExportStillRunningWhenTheStartScreenClosesWritesTheFiles() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store(3, "milk");
        List<Runnable> exports = new ArrayList<>();
        // Export tasks are collected instead of run, and run only after the activity is destroyed.
        // The file still appears, so the export does not depend on the screen staying alive.
        ShadowPausedAsyncTask.overrideExecutor(exports::add);
        screen(true).pause().stop().destroy();
        exports.forEach(Runnable::run);
        assertTrue(read(new File(folder(), "Sticker3.txt")).endsWith("milk\n\n"));
    }

    @Test
    public void withoutStorageTheTutorialAsksAndTheGrantIsRecorded() {
        store(3, "milk");
        StartActivity activity = start(true);
        // Without the grant, the tutorial asks for write access and writes nothing, not even the
        // folder. Feeding back a granted result flips the flag.
        assertFalse(activity.permissionGranted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(folder().exists());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.permissionGranted);
    }

    @Test
    public void historyListsFilesNewestFirstAndShowsTheChosenText() throws Exception {
        assertTrue(folder().mkdirs());
        long now = System.currentTimeMillis();
        String[] names = {"Sticker1.txt", "Sticker2.txt", "Sticker3.txt"};
        // Ages are in milliseconds: Sticker2 is newest, Sticker1 is one minute older and Sticker3
        // two minutes older, which is the expected list order.
        long[] ages = {60_000, 0, 120_000};
        for (int i = 0; i < names.length; i++) {
            File file = new File(folder(), names[i]);
            Files.write(file.toPath(), ("text of " + names[i] + "\nline two").getBytes());
            assertTrue(file.setLastModified(now - ages[i]));
        }
        StartActivity activity = start(false);
        ListView files = activity.findViewById(R.id.files_list_view);
        assertEquals(3, files.getAdapter().getCount());
        assertEquals("Sticker2.txt", files.getAdapter().getItem(0));
        assertEquals("Sticker1.txt", files.getAdapter().getItem(1));
        assertEquals("Sticker3.txt", files.getAdapter().getItem(2));

        // Position 1 is Sticker1, and its text comes back with a newline after every line,
        // including the last.
        files.performItemClick(null, 1, 1);
        assertEquals("text of Sticker1.txt\nline two\n", ((TextView) activity.findViewById(R.id.file_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.history_empty_view).getVisibility());
    }

    @Test
    public void historyWithoutFolderShowsTheEmptyViewAndBackClosesTheOpenMenuBeforeFinishing() {
        StartActivity activity = start(false);
        // With no Sticker folder at all, the files list shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.files_empty_view).getVisibility());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.menu_button).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.side_menu_layout)));
        // The first back only closes the open menu; the second one finishes.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.side_menu_layout)));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The drawer moves as it is drawn; the clock and computeScroll stand for the frames. */
    static void settle(DrawerLayout drawer) {
        // 40 frames of 0.05 add up to 2 on the clock, which is enough for the drawer to finish its
        // slide in these tests.
        for (int frame = 0; frame < 40; frame++) {
            Host.idle(0.05);
            drawer.computeScroll();
        }
    }

    static Intent pin(int button, Activity activity) {
        // The add button opens a popup with one button per widget kind. The chosen button pins a
        // widget, and its callback starts the matching editor, whose intent is returned.
        activity.findViewById(R.id.add_button).performClick();
        PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(button).performClick();
        Host.idle(1);
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void addButtonsPinEachWidgetWhoseCallbackOpensItsEditor() {
        // Pinning is switched on before start, and with it the add button and its arrow are
        // expected to show.
        shadowOf(AppWidgetManager.getInstance(Host.app())).setRequestPinAppWidgetSupported(true);
        StartActivity activity = start(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.create_arrow).getVisibility());

        Intent editor = pin(R.id.add_pro_button, activity);
        // Pinning finishes the start screen, so each later choice needs a fresh start(false).
        assertTrue(activity.isFinishing());
        assertEquals(StickerActivity.class.getName(), editor.getComponent().getClassName());
        // The started editor carries the new widget's id, which must be positive.
        assertTrue(editor.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) > 0);

        assertEquals(SimpleStickerActivity.class.getName(), pin(R.id.add_simple_button, start(false)).getComponent().getClassName());
        assertEquals(SVActivity.class.getName(), pin(R.id.add_cards_button, start(false)).getComponent().getClassName());
    }

    @Test
    public void restoreHasItsOwnHomeScreenEntryAndListsEveryStoredWidgetButRemovedOnes() {
        store(2, "milk");
        store(5, "bread");
        store(7, "gone");
        // Widget 7 is removed after saving, so restore must leave it out.
        WidgetPrefs.removeWidget(Host.app(), 7);
        PackageManager packages = Host.app().getPackageManager();
        // The main launcher entry stays StartActivity, while restore is a second launcher activity
        // labelled Restore.
        assertEquals(StartActivity.class.getName(), packages.getLaunchIntentForPackage(Host.app().getPackageName()).getComponent().getClassName());
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        ActivityInfo entry = packages.queryIntentActivities(home, 0).stream().map(info -> info.activityInfo)
                .filter(info -> info.name.equals(RestoreActivity.class.getName())).findFirst().get();
        assertEquals("Restore", entry.loadLabel(packages).toString());
        RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class, home.setClassName(entry.packageName, entry.name)).setup().get();
        // Each remaining widget appears as its id with a colon, then its label, then a line of
        // underscores, in id order 2 then 5.
        assertEquals("2:\nmilk\n_______________\n5:\nbread\n_______________\n",
                ((TextView) activity.findViewById(R.id.restore_text)).getText().toString());
    }
}
