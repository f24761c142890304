/*
 * Picks the first screen to show. On a fresh start it places one fragment in the holder: the
 * warning screen if showWarning is set, else the tutorial with the tut1 header if showTutorial is
 * set, else the history screen, each given the launching intent's extras as arguments.
 * setHeaderBackground remembers the last resource it applied and skips repeats. Back presses go to
 * HistoryFragment's own handler whenever that fragment is in the holder.
 */
package net.mivira.android.sticker.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.fragment.HistoryFragment;
import net.mivira.android.sticker.fragment.TutorialFragment;
import net.mivira.android.sticker.fragment.WarningFragment;

public class StartActivity extends BaseActivity{
	private LinearLayout holder;
	
	/**
	 * 0 means no background has been applied yet, so a call with 0 is skipped.
	 */
	private int currentBackground = 0;
	
	/**
	 * -1 clears to transparent. A value equal to the current one is skipped.
	 */
	public void setHeaderBackground(int res) {
		if (holder != null) {
			if (currentBackground != res) {
				if (res == -1) {
					holder.setBackgroundColor(Color.TRANSPARENT);
				} else {
					holder.setBackgroundResource(res);
				}
				currentBackground = res;
			}
		}
	}
	
	@Override
	public void onAdClosed() {
		// do nothing
	}
	
	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() >= 0) {
			// A HistoryFragment in the holder handles back itself, and the default handling is
			// skipped for it.
			Fragment curr = getFragmentManager().findFragmentById(R.id.start_activity_holder);
			if (curr instanceof HistoryFragment) {
				HistoryFragment history = (HistoryFragment) curr;
				history.onBackPressed();
			} else {
				super.onBackPressed();
			}
		} else super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		holder = (LinearLayout) findViewById(R.id.start_activity_holder);
		
		// After a recreation the fragment manager restores the fragment already placed, so a new
		// one is only added on a fresh start.
		if (savedInstanceState == null) {
			if (stickerSettings.showWarning) {
				Fragment fragment = new WarningFragment();
				Bundle extras = getIntent().getExtras();
				fragment.setArguments(extras);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.start_activity_holder, fragment).commit();
			} else {
				if (stickerSettings.showTutorial) {
					setHeaderBackground(R.drawable.tut1);
					Fragment fragment = new TutorialFragment();
					Bundle extras = getIntent().getExtras();
					fragment.setArguments(extras);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.start_activity_holder, fragment).commit();
				} else {
					Fragment fragment = new HistoryFragment();
					Bundle extras = getIntent().getExtras();
					fragment.setArguments(extras);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.start_activity_holder, fragment).commit();
				}
			}
		}
	    initSplash(savedInstanceState);
	}
	
	@Override
	void prepareStickers() {
		// nothing
	}
}
