/*
 * Starts the app as a home screen would and follows the first run from the warning screen through
 * every tutorial step to the history list, then confirms that a second launch goes straight to
 * history. launch() resolves the launcher activity through the package manager, so the test
 * follows whatever the manifest declares. shown() reads the fragment currently in the start
 * holder.
 */
package net.mivira.android.sticker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.mivira.android.sticker.Host;
import net.mivira.android.sticker.R;
import net.mivira.android.sticker.fragment.HistoryFragment;
import net.mivira.android.sticker.fragment.TutorialFragment;
import net.mivira.android.sticker.fragment.WarningFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the activity the manifest's launcher intent names, as a home screen does,
 * and writes a picture of its screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Throws if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        Host.idle(3);
        return activity;
    }

    static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.start_activity_holder);
    }

    static void picture(Activity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since its size sets the bitmap's; PNG output
        // ignores the quality value.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its folder must exist for the stream
        // to open.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartLeadsFromWarningThroughTutorialToHistory() throws Exception {
        Activity activity = launch();
        picture(activity, "target/start-screen.png");
        assertTrue(shown(activity) instanceof WarningFragment);

        activity.findViewById(R.id.warning_ok_btn).performClick();
        Host.idle(2);
        assertTrue(shown(activity) instanceof TutorialFragment);
        assertEquals(activity.getString(R.string.tutorial1),
                ((TextView) activity.findViewById(R.id.fragment_tutorial_text)).getText().toString());
        // Steps 0 to 12 are 13 clicks, each made while a tutorial page is shown; the last one
        // leads to history.
        for (int step = 0; step <= 12; step++) {
            assertTrue(shown(activity) instanceof TutorialFragment);
            activity.findViewById(R.id.tutorial_ok_btn).performClick();
            Host.idle(2);
        }
        assertTrue(shown(activity) instanceof HistoryFragment);

        // A fresh launch skips the warning and the tutorial, because passing them is remembered.
        assertTrue(shown(launch()) instanceof HistoryFragment);
    }
}
