/*
 * Edits the text of one home-screen widget. onCreate reads the widget id from the launching
 * intent, loads its saved label and text size into the EditText, and the TextWatcher callbacks
 * keep a remaining-characters counter in step. onResume sizes the edit area to the widget's dp
 * bounds and starts a resizer that reposts itself and changes the text size one step per run, and
 * onPause stops it. The OK button saves the label and size, returns the id as the result and
 * broadcasts an update to the widget provider. widgetPrefHelper is shared with prepareStickers,
 * which copies the limit and ad flags into it.
 */
package net.mivira.android.sticker.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.widget.SimpleWidget;

public class SimpleStickerActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	
	private Activity hostActivity;
	private Animation zoomAnimation;
	private RelativeLayout simpleRoot;

	private TextView counterView;
	private EditText editText;
	private RelativeLayout editContainer;
	/**
	 * Stays INVALID unless the launching intent carries an id, and onCreate then finishes the
	 * activity.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private int lastLength;
	private TextResizer resizer;
	private float density;
	private float editHeight;
	/**
	 * Size in sp; the resizer keeps it between 9 and 34, and 34 is also the value before the prefs
	 * load.
	 */
	private float textSize;
	
	public SimpleStickerActivity() {
		textSize = 34;
		resizer = new TextResizer();
	}
	
	/**
	 * Clearing first lets the same Animation instance start again from its beginning.
	 */
	private void restartZoomAnimation() {
		contentLayout.clearAnimation();
		contentLayout.setAnimation(zoomAnimation);
		contentLayout.startAnimation(zoomAnimation);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		updateCounter();
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
// unnecessary
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// The label is trimmed, so surrounding whitespace is not saved, and the float size is
			// truncated to an int.
			widgetPrefHelper.label = editText.getText().toString().trim();
			widgetPrefHelper.size = (int) textSize;
			widgetPrefHelper.saveWidget(this, appWidgetId);
			if (widgetPrefHelper.saveAll) {
				writeLogFile(appWidgetId);
			}
			// A configuration activity has to return the widget id with RESULT_OK for the host to
			// keep the new widget.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
			 appWidgetId);
			setResult(RESULT_OK, resultValue);
			// An explicit update broadcast for just this id makes SimpleWidget redraw from the
			// prefs saved above.
			Intent intent = new Intent(SimpleStickerActivity.this, SimpleWidget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			sendBroadcast(intent);
			// When ads are enabled showAd is called first, but the activity finishes whichever
			// result it returns.
			if (!widgetPrefHelper.disableAd) {
				if (!adManager.showAd()) {
					finish();
				} else {
					finish();
				}
			} else {
				finish();
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;

		case R.id.btn_settings:
			activityHelper.showSettings(this);
			// The loading layout stays visible until prepareStickers hides it.
			loadingLayout.setVisibility(View.VISIBLE);
			break;
			
		case R.id.remove_limit:
			activityHelper.showSettings(this);
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple);
		hostActivity = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// finish() only schedules the close, so the setup below still runs for an invalid id.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.i("onCreate", "There's INVALID_APPWIDGET_ID");
			finish();
		}

		editContainer = (RelativeLayout) findViewById(R.id.edit_conteiner);
		editText = (EditText) findViewById(R.id.simple_main_edit);
		simpleRoot = (RelativeLayout) findViewById(R.id.simple_root);
		counterView = (TextView) findViewById(R.id.sim_left);
		contentLayout = (LinearLayout) findViewById(R.id.sim_left_layout);

		((ImageButton) findViewById(R.id.btn_ok)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_cancel)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_settings)).setOnClickListener(this);
		loadingLayout = (LinearLayout) findViewById(R.id.progress_layout);
		menuButton = (ImageButton) findViewById(R.id.remove_limit);
		
		// Converts the widget's dp bounds to pixels in onResume.
		density = this.getResources().getDisplayMetrics().density;
		float font = this.getResources().getDisplayMetrics().scaledDensity;
		
		
		initSplash(savedInstanceState);

		widgetPrefHelper = new WidgetPrefs();
		widgetPrefHelper.loadWidget(this, appWidgetId);
		editText.setText(widgetPrefHelper.label);
		lastLength = widgetPrefHelper.label.length();
		textSize = widgetPrefHelper.size;
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		// Uses the same budget as updateCounter: a 12-character label shows 288.
		counterView.setText(String.valueOf(300 - widgetPrefHelper.label.length()));
		// This delayed call also installs the 300-character LengthFilter for the first time when
		// the limit applies.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateCounter();
			}
		}, 500L);
		// The listener is added after setText, so loading the saved label does not fire
		// afterTextChanged.
		editText.addTextChangedListener(this);
		if (widgetPrefHelper.removeLimit) {
			contentLayout.setVisibility(View.GONE);
		}

		// After 600 ms, moves the cursor to the end of the text and asks for the soft keyboard.
		counterView.postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.setSelection(editText.getText().length());
				InputMethodManager mgr = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 600);
		
		zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_out);
		
		boolean hidden = widgetPrefHelper.disableAd;
		menuButton.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		menuButton.removeCallbacks(resizer);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String restoredText = savedInstanceState.getString("stickerText");
		editText.setText(restoredText);
		counterView.setText(String.valueOf(300 - restoredText.length()));
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(getApplicationContext())
				.getAppWidgetInfo(appWidgetId);
		
		// These dp defaults apply when neither the widget options nor the provider info give
		// sizes.
		int minWidth = 111, maxWidth = 210, minHeight = 21, maxHeight = 62;
		Bundle options = null;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
		    options = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetOptions(appWidgetId);
		
		// getInt returns 0 for a missing key, so a minimum width of 0 counts as having no options.
		if (options != null && options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
		    minWidth=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		    maxWidth=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		    minHeight=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		    maxHeight=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		} else {
			// Provider info has only minimum sizes, so max is set to min and orientation no longer
			// changes the result.
			if (widgetInfo != null) {
				minWidth = widgetInfo.minWidth;
				maxWidth = widgetInfo.minWidth;
				minHeight = widgetInfo.minHeight;
				maxHeight = widgetInfo.minHeight;
			}
		}
		
		RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) editContainer.getLayoutParams();
		
		// portrait uses the narrow width and the tall height, landscape the opposite
		int width = (int) ((isPortrait ? minWidth : maxWidth) * density);
		int height = (int) ((isPortrait ? maxHeight : minHeight) * density);
		// editHeight keeps the uncapped pixel height, and the resizer measures against it. With
		// density 2 and a portrait maxHeight of 62 dp, height is 124 px.
		editHeight = height;
		// Caps the layout at half the screen height minus 70 dp: a 1920 px screen at density 3
		// gives 960 - 210 = 750 px.
		int heightCap = getResources().getDisplayMetrics().heightPixels / 2 - (int) (70 * density);
		if (height > heightCap) {
			height = heightCap;
		}
		parentParams.width = width;
		parentParams.height = height;
		editContainer.setLayoutParams(parentParams);
		// The first resize runs after 300 ms, and the resizer then reposts itself every 150 ms
		// until onPause removes it.
		menuButton.postDelayed(resizer, 300);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("stickerText", editText.getText().toString());
	}

	@Override
	protected void onStop() {
		super.onStop();
		InputMethodManager mgr = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editText.getWindowToken(),  InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	private void updateCounter() {
		// Clamped at 0 because without the length filter the text can run past 300.
		int leftChars = 300 - editText.getText().toString().length();
		leftChars = leftChars < 0 ? 0 : leftChars;
		// While the text is at the limit, each change plays the zoom animation on the counter
		// layout again.
		if (leftChars == 0) {
			restartZoomAnimation();
		}
		// The filter is installed again on every change; with removeLimit set, none is added here.
		if (!widgetPrefHelper.removeLimit) {
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
		}
		counterView.setText(String.valueOf(leftChars));
	}

	@Override
	void prepareStickers() {
		WidgetPrefs flags = new WidgetPrefs();
		flags.loadFlags(hostActivity);
		// widgetPrefHelper may still be null here. In that case the flags only affect the views.
		if (widgetPrefHelper != null) {
			widgetPrefHelper.removeLimit = flags.removeLimit;
			widgetPrefHelper.disableAd = flags.disableAd;
		}
		// removeLimit hides the remove-limit button and the counter; disableAd hides the ad holder
		// and turns the ad manager off.
		menuButton.setVisibility(flags.removeLimit ? View.GONE : View.VISIBLE);
		contentLayout.setVisibility(flags.removeLimit ? View.GONE : View.VISIBLE);
		if (flags.disableAd) {
			((LinearLayout) findViewById(R.id.advertisement_holder)).setVisibility(View.GONE);
			adManager.disable();
		}
		loadingLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onAdClosed() {
		finish();
	}
	
	
	/**
	 * Changes the text size by 1 sp per run, judged against editHeight less the vertical padding.
	 * With editHeight 124, padding 8 + 8 and a line height of 40, three lines need 120 > 108 and
	 * shrink the text. One line would grow it only if 3 × 40 = 120 fitted, which it does not.
	 */
	private class TextResizer implements Runnable {		
		private void recalculateTextSize() {
			int newLength = editText.getText().toString().length();
			
			if (editText.getLineCount() > 0) { // may be 0 when no symbols.
				if ((editHeight - editText.getPaddingBottom() - editText.getPaddingTop()) < (editText.getLineCount() * editText.getLineHeight())) {
					textSize--;
				}
				// The two spare lines needed before growing keep a size that just fits from being
				// enlarged back into overflow.
				if ((editHeight - editText.getPaddingBottom() - editText.getPaddingTop()) > ((editText.getLineCount() + 2) * editText.getLineHeight())) {
					textSize++;
				}
				// Clamps the size to the 9 to 34 sp range.
				if (textSize > 34) {
					textSize = 34;
				}
				if (textSize < 9) {
					textSize = 9;
				}
				editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
			lastLength = newLength;
		}
		@Override
		public void run() {
			// Removing the pending run before posting keeps at most one run queued.
			menuButton.removeCallbacks(resizer);
			menuButton.postDelayed(resizer, 150);
			recalculateTextSize();
			
		}
	}


}
