/*
 * Edits one home-screen sticker widget, chosen by the widget id in the launching intent: its text,
 * color, style, size and an optional alarm. When done it writes the settings back and asks the
 * widget provider to redraw. onCreate loads the stored WidgetPrefs into a list of StickerText
 * items, which a RecyclerView shows through EditorListAdapter. This activity is the one listener
 * for the checks, clicks, seek bars, drag handle, adapter callbacks and picker results. The
 * checkboxes, seek bars, currentColor and textSize hold the editing state until OK copies them
 * into widgetPrefHelper, saves, broadcasts an update and finishes.
 */
package net.mivira.android.sticker.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.adapter.EditorListAdapter;
import net.mivira.android.sticker.fragment.DatePickerFragment;
import net.mivira.android.sticker.fragment.TimePickerFragment;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.widget.StickerWidget;
import net.mivira.android.sticker.widget2.StickerText;

public class StickerActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener, EditorListAdapter.StickerEditorListener, DatePickerFragment.OnDateSetCallback, TimePickerFragment.OnTimeSetCallback {

	/*
	 * the following variables are set to default value during creating
	 * activity and restoring after rotation
	 */
	private static int stepBackX, stepBackY;
	/**
	 * Screen density from the display metrics, used to turn the stored dp width and height into
	 * pixels and back; it is static and is set again in each onCreate.
	 */
	private static float density;
	private ImageButton okButton, cancelButton, shareButton;
	private Button colorButton, textSizeButton, cleanButton;
	private CheckBox sizeCheck, italicCheck, boldCheck, saveCheck, asListCheck, alarmCheck;
	private SeekBar colorSeek, sizeSeek;
	private View stickerBackground; // background widget
	private ImageView fourArrowsSign;
	private RecyclerView stickerRecycler;

	private LinearLayout textSizeLayout,
	floatingButtonsLayout; // floating buttons shown above the keyboard

	private RelativeLayout colorsLayout, rootLayout, editContainer;

	private EditorListAdapter adapter; // recyclerview adapter
	/**
	 * Set by the portrait-only layout listener when the visible frame is more than 150 px shorter
	 * than the root view.
	 */
	public boolean keyboardVisible;

	/**
	 * Drag start point and editor size, captured on ACTION_DOWN of the resize handle and used as
	 * the base for each ACTION_MOVE; savedHeight is the stored height in dp, applied in the first
	 * layout pass.
	 */
	private int touchDownX, touchDownY, startWidth, startHeight, savedHeight;
	private Window window;
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id, and onCreate then calls finish.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Indexed directly by currentColor and by the color seek bar progress.
	 */
	int[] colors; // available colors

	private TextView timerInfo;
	private StickerActivity activityContext;
	private TextView simLeftText;

	private Animation zoomAnimation;
	private boolean isLandscape = false;

	/**
	 * currentColor is an index into colors; textSize is the unscaled size (10 plus the size seek
	 * progress), and 0 is stored to mean automatic.
	 */
	private int currentColor = 17, textSize = 0;
	/**
	 * Follows the size checkbox: true while the size is computed from the text length.
	 */
	public boolean autoTextSize = true;

	private List<StickerText> stickerList = new ArrayList<StickerText>();
	private int listPosition = -1; // item to select, passed in the intent
	/**
	 * Collects the picked date and then the time; it is copied into a new Calendar for
	 * widgetPrefHelper only after the time is chosen.
	 */
	private Calendar calendar = Calendar.getInstance();

	@Override
	void prepareStickers() {
		WidgetPrefs sticker = new WidgetPrefs();
		sticker.loadFlags(activityContext);
		if (widgetPrefHelper != null) {
			widgetPrefHelper.removeLimit = sticker.removeLimit;
			widgetPrefHelper.disableAd = sticker.disableAd;
		}
		menuButton.setVisibility(sticker.removeLimit ? View.GONE : View.VISIBLE);
		contentLayout.setVisibility(sticker.removeLimit ? View.GONE : View.VISIBLE);

		if (sticker.disableAd) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.advertisement_holder);
			layout.setVisibility(View.GONE);
			adManager.disable();
		}
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back discards edits like the cancel buttons: nothing is copied into widgetPrefHelper or
		// saved.
		finish();
	}

	private void playZoomAnimation() {
		// Clearing first makes the zoom start over even if it is already running.
		contentLayout.clearAnimation();
		contentLayout.setAnimation(zoomAnimation);
		contentLayout.startAnimation(zoomAnimation);
	}

	private void updateTimerInfo() {
		// Needs widgetPrefHelper.alarmTime to be non-null; both callers only reach here after
		// setting or checking it.
		timerInfo.setText(getString(R.string.timer_will_fire_at) + " "
				+ DateUtils.formatDateTime(activityContext, widgetPrefHelper.alarmTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		// Turning auto size on computes a size from the total text length, and portrait shows it
		// 1.3 times larger. For example, 25 characters gives 18, which shows as 23 in portrait,
		// and the seek bar moves to progress 8.
		case R.id.size_check: // set text size
			autoTextSize = isChecked;
			if (isChecked) {
				sizeSeek.setEnabled(false);
				int size = computeTextSize(StickerText.totalLength(stickerList));

				if (!isLandscape) {
					adapter.setTextSize((int) (1.3f * size));
				} else {
					adapter.setTextSize(size);
				}

				sizeSeek.setProgress(size - 10);
			} else {
				// Manual mode puts the last manual textSize back on the seek bar; if the progress
				// changes, onProgressChanged resizes the adapter text.
				sizeSeek.setEnabled(true);

				sizeSeek.setProgress(textSize - 10);
			}
			break;
		case R.id.save_check:
			if (isChecked) {
				showToast(getResources().getString(R.string.will_be_saved));
			}
			break;
		case R.id.bold_check:
		case R.id.italic_check:
			adapter.setOptions(italicCheck.isChecked(), boldCheck.isChecked());
			break;
		case R.id.as_list_check:
			// Re-splits the text for the new mode by joining with the old mode (the opposite of
			// the new check state) and parsing with the new one. The contents are then swapped in
			// place, so the same list object is kept.
			List<StickerText> list = StickerText.parse(StickerText.joinText(stickerList, !asListCheck.isChecked()), asListCheck.isChecked());
			stickerList.clear();
			stickerList.addAll(list);
			adapter.setAsList(asListCheck.isChecked());

			// Auto size is switched off through the size_check case above, and the box is hidden
			// while list mode is on.
			sizeCheck.setChecked(false);
			sizeCheck.setVisibility(isChecked ? CheckBox.INVISIBLE : CheckBox.VISIBLE);
			break;
		case R.id.alarm_check:
			if (isChecked) {
				// stays unchecked until a time is picked
				alarmCheck.setOnCheckedChangeListener(null);
				alarmCheck.setChecked(false);
				alarmCheck.setOnCheckedChangeListener(this);

				// Opens the date picker seeded with the current alarm time, which is null when
				// there is none; onDateSelected then chains to the time picker.
				DatePickerFragment datePicker = new DatePickerFragment();
				datePicker.setup(widgetPrefHelper.alarmTime, this);
				datePicker.show(getFragmentManager(), "datePicker");
			} else { // remove alarm
				// Only drops the time from widgetPrefHelper; the change is written when OK saves
				// the widget.
				widgetPrefHelper.alarmTime = null;
				timerInfo.setVisibility(View.GONE);
			}
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remove_limit:
			activityHelper.showSettings(this);
			break;
		case R.id.btn_ok:
		case R.id.btn_ok2:
			// Copies all editing state into widgetPrefHelper; a size of 0 records automatic
			// sizing, and any other value records the manual textSize.
			widgetPrefHelper.label = StickerText.joinText(stickerList, asListCheck.isChecked());
			widgetPrefHelper.color = currentColor;
			widgetPrefHelper.bold = boldCheck.isChecked();
			widgetPrefHelper.italic = italicCheck.isChecked();
			widgetPrefHelper.size = sizeCheck.isChecked() ? 0 : textSize;
			widgetPrefHelper.save = saveCheck.isChecked();
			widgetPrefHelper.asList = asListCheck.isChecked();

			// Editor size is stored in dp: 540 px at density 2.0 stores 270, and onCreate's layout
			// listener multiplies it back.
			widgetPrefHelper.width = (int) (editContainer.getWidth() / density);
			widgetPrefHelper.height = (int) (editContainer.getHeight() / density);

			widgetPrefHelper.saveWidget(this, appWidgetId); // save first, then update ui
			if (widgetPrefHelper.saveAll) {
				writeLogFile(appWidgetId);
			}
			// RESULT_OK with the widget id answers the widget configuration request, and the
			// explicit ACTION_APPWIDGET_UPDATE broadcast to StickerWidget makes the widget redraw
			// from the saved data.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			setResult(RESULT_OK, resultValue);
			Intent widgetProviderIntent = new Intent(this, StickerWidget.class);
			widgetProviderIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetProviderIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			sendBroadcast(widgetProviderIntent);

			// Both branches finish right after asking the ad manager for an ad; onAdClosed also
			// finishes.
			if (!widgetPrefHelper.disableAd) {

				if (!adManager.showAd()) {
					finish();
				} else {
					finish();
				}

			} else {
				// when we don't launch advertisement, then just finish
				// editing
				finish();
			}
			break;
		case R.id.btn_cancel:
		case R.id.btn_cancel2:
			finish();
			break;
		case R.id.btn_color:
			// The color and text-size panels share one space, so showing one hides the other.
			textSizeLayout.setVisibility(View.GONE);
			colorsLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_text_size:
			colorsLayout.setVisibility(View.GONE);
			textSizeLayout.setVisibility(View.VISIBLE);
			break;

		case R.id.btn_share:

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// Shares the same joined text that OK would save, using the current list mode.
			sendIntent.putExtra(Intent.EXTRA_TEXT, StickerText.joinText(stickerList, asListCheck.isChecked()));
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share Text"));
			break;
		case R.id.btn_clean2:
		case R.id.btn_clean:
			// Resets to a single empty item rather than an empty list.
			stickerList.clear();
			stickerList.add(new StickerText(""));
			adapter.notifyDataSetChanged();
			break;

		case R.id.btn_settings:
			activityHelper.showSettings(this);
			// Shows the loading layout while the settings are open; prepareStickers is where it is
			// hidden again.
			loadingLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	/**
	 * Called when the activity is creating (first time or after orientation is changed)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // call as first instruction in onCreate()
		setContentView(R.layout.main);
		activityContext = this;
		Resources resources = getResources();

		// Margins in dp kept free around the editor when its size is clamped to the root layout.
		stepBackX = resources.getInteger(R.integer.x_stepback);
		stepBackY = resources.getInteger(R.integer.y_stepback);
		density = resources.getDisplayMetrics().density;
		okButton = (ImageButton) findViewById(R.id.btn_ok); // get reference to all widgets in layout
		cancelButton = (ImageButton) findViewById(R.id.btn_cancel);
		shareButton = (ImageButton) findViewById(R.id.btn_share);
		menuButton = (ImageButton) findViewById(R.id.remove_limit);

		((ImageButton) findViewById(R.id.btn_ok2)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_cancel2)).setOnClickListener(this);

		((ImageButton) findViewById(R.id.btn_settings)).setOnClickListener(this);
		simLeftText = (TextView) findViewById(R.id.sim_left);
		timerInfo = (TextView) findViewById(R.id.timer_info);
		colorSeek = (SeekBar) findViewById(R.id.color_seek);
		sizeSeek = (SeekBar) findViewById(R.id.size_seek);
		stickerBackground = findViewById(R.id.sticker_back);
		sizeCheck = (CheckBox) findViewById(R.id.size_check);
		textSizeLayout = (LinearLayout) findViewById(R.id.text_size_layout);
		contentLayout = (LinearLayout) findViewById(R.id.sim_left_layout);
		colorsLayout = (RelativeLayout) findViewById(R.id.colors_layout);
		editContainer = (RelativeLayout) findViewById(R.id.edit_conteiner);
		colorButton = (Button) findViewById(R.id.btn_color);
		textSizeButton = (Button) findViewById(R.id.btn_text_size);
		italicCheck = (CheckBox) findViewById(R.id.italic_check);
		boldCheck = (CheckBox) findViewById(R.id.bold_check);
		isLandscape = resources.getBoolean(R.bool.landscape);
		fourArrowsSign = (ImageView) findViewById(R.id.four_arrows_sign);
		rootLayout = (RelativeLayout) findViewById(R.id.root);
		cleanButton = (Button) findViewById(R.id.btn_clean);
		((Button) findViewById(R.id.btn_clean2)).setOnClickListener(this);
		saveCheck = (CheckBox) findViewById(R.id.save_check);
		asListCheck = (CheckBox) findViewById(R.id.as_list_check);
		alarmCheck = (CheckBox) findViewById(R.id.alarm_check);
		floatingButtonsLayout = (LinearLayout) findViewById(R.id.floating_btns_layout);

		stickerRecycler = (RecyclerView) findViewById(R.id.sticker_recycler);
		loadingLayout = (LinearLayout) findViewById(R.id.progress_layout);

		// The intent gives the widget id and, optionally, POSITION, the item to select.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			listPosition = extras.getInt("POSITION", -1);
		}
		// finish does not return, so the rest of onCreate still runs with the invalid id.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.i("onCreate", "There's INVALID_APPWIDGET_ID");
			finish();
		}
		sizeSeek.setEnabled(false);

		widgetPrefHelper = new WidgetPrefs();
		widgetPrefHelper.loadWidget(this, appWidgetId);

		stickerList.addAll(widgetPrefHelper.getStickers());

		// A missing or out-of-range position falls back to the first item.
		if (listPosition != -1 && listPosition < stickerList.size()) {
			stickerList.get(listPosition).setChecked(true);
		} else {
			stickerList.get(0).setChecked(true);
		}

		Log.e("StickerActivity", "messages count: " + stickerList.size() + " itemPos: " + listPosition);

		// A stored size of 0 means automatic, so the box is checked and textSize is computed from
		// the text length. Any other value is a manual size, and the box is hidden in list mode.
		if ((textSize = widgetPrefHelper.size) != 0) {
			sizeCheck.setChecked(false);
			sizeCheck.setVisibility(widgetPrefHelper.asList ? CheckBox.INVISIBLE : CheckBox.VISIBLE);
			sizeSeek.setEnabled(true);
			autoTextSize = false;
		} else { // size is only preset as automatic
			sizeCheck.setChecked(true);
			textSize = computeTextSize(StickerText.totalLength(stickerList));
			autoTextSize = true;
		}
		// Characters left out of 300, counted across all items.
		simLeftText.setText(String.valueOf(300 - StickerText.totalLength(stickerList))); // know how much signs is left for edit text

		// restore saved state
		currentColor = widgetPrefHelper.color;
		// These setChecked calls come before the listeners are attached below, so they do not run
		// onCheckedChanged.
		boldCheck.setChecked(widgetPrefHelper.bold);
		italicCheck.setChecked(widgetPrefHelper.italic);
		saveCheck.setChecked(widgetPrefHelper.save);
		asListCheck.setChecked(widgetPrefHelper.asList);
		alarmCheck.setChecked(widgetPrefHelper.alarmTime != null);
		savedHeight = widgetPrefHelper.height;

		adapter = new EditorListAdapter(this, stickerList, asListCheck.isChecked(), italicCheck.isChecked(), boldCheck.isChecked(), textSize, this,
				widgetPrefHelper.removeLimit);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		stickerRecycler.setLayoutManager(layoutManager);
		stickerRecycler.setAdapter(adapter);

		asListCheck.setOnCheckedChangeListener(this);
		alarmCheck.setOnCheckedChangeListener(this);

		colors = resources.getIntArray(R.array.colors_arr);

		// Progress is set before the seek bar listeners are attached, so these calls do not reach
		// onProgressChanged.
		colorSeek.setProgress(currentColor);
		sizeSeek.setProgress(textSize - 10);

		// currentColor must be a valid index into the resource color array.
		stickerBackground.setBackgroundColor(colors[currentColor]);

		// register listeners
		colorSeek.setOnSeekBarChangeListener(this);
		sizeSeek.setOnSeekBarChangeListener(this);
		sizeCheck.setOnCheckedChangeListener(this);

		colorButton.setOnClickListener(this);
		textSizeButton.setOnClickListener(this);
		boldCheck.setOnCheckedChangeListener(this);
		italicCheck.setOnCheckedChangeListener(this);
		saveCheck.setOnCheckedChangeListener(this);

		initSplash(savedInstanceState);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		fourArrowsSign.setOnTouchListener(this);
		cleanButton.setOnClickListener(this);

		// One-shot listener that runs once the root and the editor have real sizes. It restores
		// the saved dp size, clamped to the root minus the step-back margins and the ad holder
		// height.
		editContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// gets called after layout has been done but before display
				// so we can get the correct sizes here

				editContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this); // only needed once

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editContainer.getLayoutParams();

				// For example, 300 dp at density 2 gives 600 px; with a 1080 px root and a 20 dp
				// step back (40 px), the cap is 1040, so 600 stays.
				int w = (int) (widgetPrefHelper.width * density), h = (int) (savedHeight * density);
				int stepBackPix_X = (int) (stepBackX * density), stepBackPix_Y = (int) (stepBackY * density);
				int maxWidth = rootLayout.getWidth() - stepBackPix_X;
				w = w > maxWidth ? maxWidth : w;

				int maxHeight = rootLayout.getHeight() - stepBackPix_Y - findViewById(R.id.advertisement_holder).getHeight(); // footer must not exceed display

				h = h > maxHeight ? maxHeight : h;

				params.width = w;
				params.height = h;

				editContainer.setLayoutParams(params);
			}
		});

		window = getWindow();
		// only portrait mode listens for keyboard changes
		if (!isLandscape) {
			// Watches every layout pass of the root to detect the soft keyboard and float the
			// action buttons above it.
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {

					Rect r = new Rect();
					window.getDecorView().getWindowVisibleDisplayFrame(r);

					// The gap between the root view height and the bottom of the visible frame
					// approximates the keyboard height.
					int heightDiff = rootLayout.getRootView().getHeight() - r.bottom;
					if (heightDiff > 150) { // if more than 150 pixels, its probably a keyboard...

						floatingButtonsLayout.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingButtonsLayout.getLayoutParams();

						// Buttons sit 5 px above the keyboard. Params are only reapplied when the
						// margin changes, since setLayoutParams requests another layout, which
						// fires this listener again.
						int newMargin = heightDiff + 5;
						if (params.bottomMargin != newMargin) {
							params.bottomMargin = newMargin;
							floatingButtonsLayout.setLayoutParams(params);
						}
						keyboardVisible = true;
					} else {
						floatingButtonsLayout.setVisibility(View.GONE);
						keyboardVisible = false;
					}
				}
			});
		}
		if (widgetPrefHelper.removeLimit) {
			contentLayout.setVisibility(View.GONE);
		}

		zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_out);

		if (widgetPrefHelper.alarmTime != null) {
			timerInfo.setVisibility(View.VISIBLE);
			updateTimerInfo();
		} else {
			timerInfo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		switch (seekBar.getId()) {
		case R.id.color_seek: // set editor color
			// progress indexes colors directly, so the seek bar maximum must not go past the last
			// color.
			stickerBackground.setBackgroundColor(colors[progress]);
			currentColor = progress;
			break;
		case R.id.size_seek: // set text size
			// Portrait scales the whole size, as the size box and a restore do: progress 14 stores
			// 24 in textSize and shows 31.
			adapter.setTextSize((int) ((10 + progress) * (isLandscape ? 1.0f : 1.3f)));
			textSize = progress + 10;

			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Runs after onCreate and replaces the list loaded from prefs with the text saved before
		// recreation. Listeners are attached by now, so these setChecked calls can run the
		// onCheckedChanged handlers.
		super.onRestoreInstanceState(savedInstanceState);

		stickerList.clear();

		sizeCheck.setChecked(savedInstanceState.getBoolean("textSizeCheck"));
		autoTextSize = sizeCheck.isChecked();

		italicCheck.setChecked(savedInstanceState.getBoolean("italicCheck"));
		boldCheck.setChecked(savedInstanceState.getBoolean("boldCheck"));
		saveCheck.setChecked(savedInstanceState.getBoolean("saveCheck"));
		asListCheck.setChecked(savedInstanceState.getBoolean("asListCheck"));

		currentColor = savedInstanceState.getInt("currentColor");
		textSize = savedInstanceState.getInt("textSize");

		// Applies the portrait scale of 1.3 to the restored raw size, the same way
		// onProgressChanged does.
		adapter.setTextSize((int) (savedInstanceState.getInt("textSize") * (isLandscape ? 1.0f : 1.3f)));

		// The counter is taken from the saved joined text length, out of 300.
		simLeftText.setText(String.valueOf(300 - savedInstanceState.getString("stickerText").length()));

		colorSeek.setProgress(currentColor);
		sizeSeek.setProgress(textSize - 10);

		// Parsed last, using the list mode restored above.
		stickerList.addAll(StickerText.parse(savedInstanceState.getString("stickerText"), asListCheck.isChecked()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Text is saved joined according to the list mode and parsed again on restore; textSize is
		// saved unscaled.
		outState.putString("stickerText", StickerText.joinText(stickerList, asListCheck.isChecked()));
		outState.putBoolean("textSizeCheck", sizeCheck.isChecked());
		outState.putBoolean("italicCheck", italicCheck.isChecked());
		outState.putBoolean("boldCheck", boldCheck.isChecked());
		outState.putBoolean("saveCheck", saveCheck.isChecked());
		outState.putBoolean("asListCheck", asListCheck.isChecked());

		outState.putInt("currentColor", currentColor);
		outState.putInt("textSize", textSize);
	}

	/**
	 * resize text editor if four arrow sign is dragged
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Raw screen coordinates keep the drag distance independent of the handle moving with the
		// editor.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			// Every release, including the end of a drag, calls performClick and shows the resize
			// hint.
			v.performClick();
			showToast(getResources().getString(R.string.resize_manually));
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_DOWN:
			touchDownX = X;
			touchDownY = Y;

			startWidth = editContainer.getWidth();
			startHeight = editContainer.getHeight();

			break;
		case MotionEvent.ACTION_MOVE:

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editContainer.getLayoutParams();

			// Width grows by twice the horizontal drag and height by the vertical drag: dragging
			// 30 px right and 20 px down from 400x300 gives 460x320.
			int newW = startWidth + ((X - touchDownX) * 2), newH = startHeight + (Y - touchDownY);

			// Each side is kept to at least 100 dp.
			if (newW < 100f * density) {
				newW = (int) (100 * density);
			}
			if (newH < 100f * density) {
				newH = (int) (100 * density);
			}

			// Same cap as the first layout pass; it is applied after the minimum, so the cap wins
			// when the two conflict.
			int stepBackPix_X = (int) (stepBackX * density), stepBackPix_Y = (int) (stepBackY * density);
			int maxWidth = rootLayout.getWidth() - stepBackPix_X;

			newW = newW > maxWidth ? maxWidth : newW;

			int maxHeight = rootLayout.getHeight() - stepBackPix_Y - findViewById(R.id.advertisement_holder).getHeight();
			newH = newH > maxHeight ? maxHeight : newH;

			layoutParams.width = newW;
			layoutParams.height = newH;

			editContainer.setLayoutParams(layoutParams);
			break;
		}
		fourArrowsSign.getRootView().invalidate();
		// Returning true consumes every event on the handle, so the drag keeps receiving moves.
		return true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onAdClosed() {
		finish();
	}

	public static int computeTextSize(int length) {

		// Maps total character count to a size in bands: under 4 gives 35, 4 to 6 gives 28, 7 to
		// 10 gives 24, 11 to 20 gives 21, then one step down per ten characters, reaching 10 at 81
		// or more. For example, 45 characters falls in 41 to 50 and gives 14.
		return length < 4 ? 35 : length < 7 ? 28 : length < 11 ? 24 : length < 21 ? 21 : length < 31 ? 18 : length < 41 ? 15 : length < 51 ? 14 : length < 61 ? 13
				: length < 71 ? 12 : length < 81 ? 11 : 10;
	}

	/**
	 * opens a picker for time
	 */
	@Override
	public void onDateSelected(int year, int month, int date) {
		// Writes the date into the shared calendar, which the time picker then completes.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, date);

		TimePickerFragment timePicker = new TimePickerFragment();
		timePicker.setup(calendar, this);
		timePicker.show(getFragmentManager(), "timePicker");
	}

	/**
	 * keeps given time as the alarm time
	 */
	@Override
	public void onTimeSelected(int hourOfDay, int minute) {
		Log.e("StickerActivity", "on timer set");
		// Seconds and milliseconds are not reset and keep whatever the calendar already held.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);

		// Checks the box without running onCheckedChanged, which would otherwise open the date
		// picker again.
		alarmCheck.setOnCheckedChangeListener(null);
		alarmCheck.setChecked(true);
		alarmCheck.setOnCheckedChangeListener(activityContext);

		// A separate Calendar, so later picks through the shared calendar do not change the stored
		// alarm.
		widgetPrefHelper.alarmTime = Calendar.getInstance();
		widgetPrefHelper.alarmTime.setTimeInMillis(calendar.getTimeInMillis());

		timerInfo.setVisibility(View.VISIBLE);
		updateTimerInfo();
	}

	@Override
	public void onConfirm(int position) {
		// Scrolls the list to the item the adapter reports as confirmed.
		stickerRecycler.scrollToPosition(position);
		Log.e("StickerActivity", "scroll to " + position + " list size is " + stickerList.size());
	}

	@Override
	public void onSizeChanged(int charsLeft, float sizePixels) {
		// A negative count (over the limit) shows as 0 and plays the zoom animation on the
		// counter.
		if (charsLeft < 0) {
			charsLeft = 0;
		}
		simLeftText.setText("" + charsLeft);

		if (charsLeft == 0) {
			playZoomAnimation();
		}

		// In auto mode, the adapter's computed pixel size is applied without a callback and
		// mirrored on the seek bar as that size minus 10.
		if (sizeCheck.isChecked()) {
			adapter.setTextSizeSilent((int) sizePixels);
			sizeSeek.setProgress(((int)sizePixels) - 10);
		}

	}

}
