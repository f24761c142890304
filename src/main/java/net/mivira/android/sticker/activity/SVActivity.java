/*
 * Lets the user edit the cards of one stacked sticker widget and save them back. onCreate reads
 * the widget id and start position from the intent, loads the stored settings and parses their
 * label into a Sticker list. That list goes to a StickerAdapter shown in a CustomStackView; the
 * adapter edits the same list and reports the remaining character budget through onSizeChanged.
 * onResume sizes the editing area from the widget's reported size, and a layout listener shows
 * floating buttons while the keyboard is open. OK saves the list as JSON, returns the widget id
 * and broadcasts an update for that widget.
 */
package net.mivira.android.sticker.activity;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.adapter.StickerAdapter;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.view.CustomStackView;
import net.mivira.android.sticker.widget.SVWidget;
import net.mivira.android.sticker.widget2.Sticker;
import net.mivira.android.sticker.widget2.StickerText;

public class SVActivity extends BaseActivity implements View.OnClickListener, StickerAdapter.SizeChangeListener {
    /**
     * Display density, set in onCreate and read in onResume to turn the widget's size figures into
     * pixels.
     */
    private static float density;

    private RelativeLayout rootLayout;
    private Window window;
    private SVActivity activityContext;
    private LinearLayout editContainer;
    private Animation zoomAnimation;
    /**
     * Colour value written back on save; onCreate replaces this default with the stored one.
     */
    private int currentColor = 17;
    private StickerAdapter adapter;
    /**
     * Stays INVALID_APPWIDGET_ID when the starting intent carries no widget id, and onCreate then
     * calls finish.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private TextView simLeftText;
    public boolean keyboardVisible;
    private LinearLayout floatingButtons;
    private ImageButton okButton;
    private ImageButton cancelButton;

    /**
     * The single list of cards; StickerAdapter is given this same list, so its inserts, deletes
     * and text changes are what OK saves and onSaveInstanceState stores.
     */
    private List<Sticker> stickers = new ArrayList<>();
    private CustomStackView stackView;
    /**
     * Index of the shown card, kept current by the stack view's selection listener and used by
     * btn_add as the insert point.
     */
    private int selectedPosition = 0;


    /**
     * Clearing first detaches any animation still set on the counter layout before the zoom is set
     * and started again.
     */
    private void playZoomAnimation() {
        contentLayout.clearAnimation();
        contentLayout.setAnimation(zoomAnimation);
        contentLayout.startAnimation(zoomAnimation);
    }

    @Override
    void prepareStickers() {
        WidgetPrefs appSettings = new WidgetPrefs();
        appSettings.loadFlags(activityContext);
        if (widgetPrefHelper != null) {
            widgetPrefHelper.removeLimit = appSettings.removeLimit;
            widgetPrefHelper.disableAd = appSettings.disableAd;
        }
        menuButton.setVisibility(appSettings.removeLimit ? View.GONE : View.VISIBLE);
        contentLayout.setVisibility(appSettings.removeLimit ? View.GONE : View.VISIBLE);
        if (appSettings.disableAd) {
            ((LinearLayout) findViewById(R.id.advertisement_holder)).setVisibility(View.GONE);
            adManager.disable();
        }
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSizeChanged(int count, float size) {
        if (count < 0) count = 0;
        simLeftText.setText(count + "");
        if (count == 0) {
            playZoomAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel2:
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.remove_limit:
                activityHelper.showSettings(this);
                break;
            case R.id.btn_settings:
                activityHelper.showSettings(this);
                // The loading layout shown here is hidden again by prepareStickers.
                loadingLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_add:
                // A negative position, such as the -1 default from the intent, puts the new empty
                // card first; otherwise it goes in front of the shown card, which moves one place
                // on.
                if (selectedPosition < 0) selectedPosition = 0;
                stickers.add(selectedPosition, new Sticker(""));
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_ok:
            case R.id.btn_ok2:
                // The settings are saved before the update broadcast, so the widget reads the new
                // stickers. The colour index is stored back unchanged. The slots of deleted cards
                // lose their alarms; updateWidget sets the others again for their new pages.
                SVWidget.cancelAlarms(this, widgetId, stickers.size(), Sticker.fromJson(widgetPrefHelper.label).size());
                // The old card count passed to cancelAlarms above is parsed from label before this
                // line overwrites it, so the two steps can't swap.
                widgetPrefHelper.asList = true;
                widgetPrefHelper.label = Sticker.toJson(stickers);
                widgetPrefHelper.color = currentColor;
                // writeLogFile reloads the stored settings, so it runs after saveWidget.
                widgetPrefHelper.saveWidget(this, widgetId);
                // saveAll turns on a plain text log of each save; see writeLogFile.
                if (widgetPrefHelper.saveAll) {
                    writeLogFile(widgetId);
                }

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                // Set the results from the configuration
                setResult(RESULT_OK, resultValue);

                Intent intent = new Intent(SVActivity.this, SVWidget.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Update the current widget instance only, by creating an array that contains
                // the widget’s unique ID
                int[] ids = {widgetId};
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                // Broadcast intent ACTION_APPWIDGET_UPDATE
                sendBroadcast(intent);
                // Every branch ends the activity; when ads are allowed showAd is called first.
                if (!widgetPrefHelper.disableAd) {
                    if (!adManager.showAd()) finish();
                    else finish();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sv);
        activityContext = this;
        Resources resources = getResources();
        getResources().getInteger(R.integer.x_stepback);
        getResources().getInteger(R.integer.y_stepback);
        density = getResources().getDisplayMetrics().density;
        okButton = (ImageButton) findViewById(R.id.btn_ok);
        cancelButton = (ImageButton) findViewById(R.id.btn_cancel);
        menuButton = (ImageButton) findViewById(R.id.remove_limit);
        ImageButton okButton2 = (ImageButton) findViewById(R.id.btn_ok2);
        ImageButton cancelButton2 = (ImageButton) findViewById(R.id.btn_cancel2);
        ImageButton settingsButton = (ImageButton) findViewById(R.id.btn_settings);
        ImageButton addButton = (ImageButton) findViewById(R.id.btn_add);
        okButton2.setOnClickListener(this);
        cancelButton2.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        simLeftText = (TextView) findViewById(R.id.sim_left);
        contentLayout = (LinearLayout) findViewById(R.id.sim_left_layout);
        editContainer = (LinearLayout) findViewById(R.id.edit_conteiner);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        floatingButtons = (LinearLayout) findViewById(R.id.floating_btns_layout);
        loadingLayout = (LinearLayout) findViewById(R.id.progress_layout);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The POSITION extra picks the card to open on; -1 when absent.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            selectedPosition = extras.getInt("POSITION", -1);
        }
        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.i("onCreate", "There's INVALID_APPWIDGET_ID");
            finish();
        }
        widgetPrefHelper = new WidgetPrefs();
        // The stored label is the JSON card list that the OK handler writes with Sticker.toJson.
        widgetPrefHelper.loadWidget(this, widgetId);
        stickers.addAll(Sticker.fromJson(widgetPrefHelper.label));
        // An out-of-range or absent position falls back to marking the first card checked.
        if (selectedPosition != -1 && selectedPosition < stickers.size()) {
            stickers.get(selectedPosition).setChecked(true);
        } else {
            stickers.get(0).setChecked(true);
        }
        // The counter starts at 300 minus the combined text length; 120 characters across all
        // cards shows 180. The adapter's text watcher keeps it current through onSizeChanged.
        simLeftText.setText(String.valueOf(300 - StickerText.totalLength(stickers)));
        currentColor = widgetPrefHelper.color;
        int height = widgetPrefHelper.height;
        // removeLimit tells the adapter's text watcher whether to cap input length; this activity
        // receives its size changes.
        adapter = new StickerAdapter(this, stickers, widgetPrefHelper.removeLimit, this);
        stackView = (CustomStackView) findViewById(R.id.sticker_stack_view);
        stackView.setAdapter(adapter);
        // Each selection change records the new index and hides the soft keyboard, using the stack
        // view's window token.
        stackView.setCustomOnItemSelectedListener((parent, theView, oldItem, newItem) -> {
            selectedPosition = newItem;
            onPositionChanged(newItem);
            if (theView != null) {
                EditText editText = (EditText) theView.findViewById(R.id.item_editor_text);
            } else {
                Log.e("StickerActivity", "view is null");
            }
            InputMethodManager imm = (InputMethodManager) activityContext.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        });
        stackView.setSelection(selectedPosition);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        final int[] colorArray = resources.getIntArray(R.array.colors_arr);
        initSplash(savedInstanceState);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        // Keyboard detection
        window = getWindow();
        if (!layoutListenerAdded) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect rect = new Rect();
                            window.getDecorView().getWindowVisibleDisplayFrame(rect);
                            int screenHeight = rootLayout.getRootView().getHeight();
                            // rect.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the rect.bottom is smaller than that before.
                            int keypadHeight = screenHeight - rect.bottom;
                            // A gap over 200 px counts as an open keyboard. With a root height of
                            // 1920 and a visible bottom of 1100 the gap is 820, so the floating
                            // buttons are shown with a bottom margin of 825, just above the
                            // keyboard.
                            if (keypadHeight > 200) {
                                // keyboard is opened
                                floatingButtons.setVisibility(View.VISIBLE);
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatingButtons.getLayoutParams();
                                int newMargin = keypadHeight + 5;
                                // The params are set only when the margin differs, since setting
                                // them requests a new layout pass and this listener runs on every
                                // pass.
                                if (params.bottomMargin != newMargin) {
                                    params.bottomMargin = newMargin;
                                    floatingButtons.setLayoutParams(params);

                                }
                                keyboardVisible = true;
                            } else {
                                floatingButtons.setVisibility(View.GONE);
                                keyboardVisible = false;
                            }
                        }
                    });
        }
        // With removeLimit the character counter is hidden, as prepareStickers also does.
        if (widgetPrefHelper.removeLimit) {
            contentLayout.setVisibility(View.GONE);
        }
        zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_out);
        onPositionChanged(0);
    }

    private void onPositionChanged(int newItem) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stickers.clear();
        stickers.addAll(Sticker.fromJson(savedInstanceState.getString("stickerText")));
    }

    private boolean layoutListenerAdded = false;

    @Override
    public void onResume() {
        super.onResume();
        int w;
        int h;
        int orientation = getResources().getConfiguration().orientation;
        // Portrait uses the minimum width and maximum height; landscape uses the
        // maximum width and minimum height.
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        AppWidgetProviderInfo baseWidgetInfo = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(widgetId);
        // Fallback sizes, used when the host reports no options and no provider info is found.
        int wMin = 111, wMax = 210;
        int hMin = 21, hMax = 62;
        Bundle sizeBundle = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sizeBundle = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetOptions(widgetId);
        }
        // The host's options win when they hold a positive minimum width. Otherwise the provider's
        // minimum size fills both bounds, so orientation no longer changes the result.
        if (sizeBundle != null && sizeBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
            wMin = sizeBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            wMax = sizeBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            hMin = sizeBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            hMax = sizeBundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        } else if (baseWidgetInfo != null) {
            hMax = hMin = baseWidgetInfo.minHeight;
            wMin = wMax = baseWidgetInfo.minWidth;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editContainer.getLayoutParams();
        w = portrait ? wMin : wMax;
        h = portrait ? hMax : hMin;
        // Portrait with a min width of 180 and a max height of 110 at density 2 gives 360 by 220
        // px.
        w = (int) (w * SVActivity.density);
        h = (int) (h * SVActivity.density);
        // The cap is half the screen height less 50 dp: 1920 px tall at density 2 gives 960 − 100
        // = 860, so the 220 px height above is kept.
        int height = getResources().getDisplayMetrics().heightPixels / 2 - (int) (SVActivity.density * 50);
        if (h > height) {
            h = height;
        }
        params.width = w;
        params.height = h;
        editContainer.setLayoutParams(params);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e("StickerActivity", Sticker.toJson(stickers));
        outState.putString("stickerText", Sticker.toJson(stickers));
    }

    @Override
    void writeLogFile(int widgetId) {
        try {
            WidgetPrefs appSettings = new WidgetPrefs();
            appSettings.loadWidget(this, widgetId);
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard, getResources().getString(R.string.app_name));
            // A failed mkdirs is only logged; if the folder still does not exist, opening the
            // FileWriter throws and the catch shows the toast.
            if (!dir.exists()) {
                if (!dir.mkdirs()) Log.e("StickerActivity", "directory not created!");
            }
            File file = new File(dir, getResources().getString(R.string.app_name) + widgetId + ".txt");
            // Append mode adds each save as a new block after the earlier ones; try-with-resources
            // closes the writer on any exit.
            try (FileWriter fw = new FileWriter(file, true)) {
                Date d = new Date();
                DateFormat dftime = DateFormat.getTimeInstance(DateFormat.MEDIUM);
                DateFormat dfdate = DateFormat.getDateInstance(DateFormat.MEDIUM);
                fw.append("----------  " + dftime.format(d) + ", " + dfdate.format(d) + "  ----------" + "\n");
                // Each card's text is followed by a dashed separator line, and the block ends with
                // two blank lines.
                for (Sticker sticker : Sticker.fromJson(appSettings.label)) {
                    fw.append(sticker.getText() +
                            "\n----------\n");
                }
                fw.append("\n\n");
                fw.flush();
            }
        } catch (IOException e) {
            Log.e("StickerActivity", "exception: " + e.getMessage());
            showToast(getResources().getString(R.string.SD_write_error));
        }
    }

    @Override
    public void onAdClosed() {
        finish();
    }
}
