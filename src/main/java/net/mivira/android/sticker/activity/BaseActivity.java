/*
 * onCreate loads the app-wide flags, starts the ad manager and the settings helper, and records
 * whether external storage may be written. Activity results go to the helper first so purchase
 * flows can finish. Subclasses supply prepareStickers, which initSplash and the settings helper
 * call whenever flags may have changed, and onAdClosed, which AdManager calls. writeLogFile reads
 * the stored widget again, so it records what was last saved rather than what is on screen.
 */
package net.mivira.android.sticker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.ads.AdManager;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.view.SplashScreenView;

/**
 * Shared part of the start screen and the three editors: app flags, ads, settings, storage
 * permission, splash and the history file.
 */
public abstract class BaseActivity extends Activity {

	private static final int STORAGE_REQUEST = 1;

	/**
	 * Settings of the widget being edited; null until the editor loads them.
	 */
	WidgetPrefs widgetPrefHelper;
	/**
	 * App-wide flags, loaded in onCreate.
	 */
	WidgetPrefs stickerSettings;
	ImageButton menuButton;
	LinearLayout contentLayout, loadingLayout;
	AdManager adManager;
	ActivityHelper activityHelper;
	public boolean permissionGranted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stickerSettings = new WidgetPrefs();
		stickerSettings.loadFlags(this);
		adManager = new AdManager(this);
		activityHelper = new ActivityHelper();
		// Below API 23 storage permission is granted at install, so no runtime check is made; from
		// API 23 on, requestStoragePermission must be called and onRequestPermissionsResult
		// updates the flag.
		permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public void requestStoragePermission() {
		requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == STORAGE_REQUEST) {
			// An empty result array, as when the request is interrupted, counts as denied.
			permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase results are offered to the helper first; only results it does not claim reach
		// the default handling.
		if (!activityHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows the splash only on a fresh start, not after a rotation, then applies the app flags.
	 */
	void initSplash(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			SplashScreenView splash = new SplashScreenView(this);
			addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			splash.show();
		}
		// Runs after a rotation too, so the views get the flags whether or not the splash is
		// shown.
		prepareStickers();
	}

	/**
	 * Applies the purchased flags to the views; also ends the loading layout.
	 */
	abstract void prepareStickers();

	public abstract void onAdClosed();

	/**
	 * Appends the stored label of the widget, without STICKERDONE marks, to its history file.
	 */
	void writeLogFile(int widgetId) {
		try {
			WidgetPrefs prefs = new WidgetPrefs();
			prefs.loadWidget(this, widgetId);
			File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
			// A failed mkdirs is only logged; the FileWriter below then throws and the catch shows
			// the toast.
			if (!dir.exists() && !dir.mkdirs()) {
				Log.e("BaseActivity", "directory not created!");
			}
			// Opened in append mode, so each save adds a timed block to the widget's file instead
			// of replacing it.
			try (FileWriter fw = new FileWriter(new File(dir, getString(R.string.app_name) + widgetId + ".txt"), true)) {
				Date d = new Date();
				fw.append("----------  " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(d) + ", "
						+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(d) + "  ----------\n");
				fw.append(prefs.label.replace("STICKERDONE", "") + "\n\n");
			}
		} catch (IOException e) {
			Log.e("BaseActivity", "exception: " + e.getMessage());
			showToast(getString(R.string.SD_write_error));
		}
	}

	void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
