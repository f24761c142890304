/*
 * Builds the RemoteViews rows for a widget that shows stickers, one Sticker per row, read from the
 * JSON kept in the widget's saved label and drawn on a background bitmap sized to the widget.
 * onCreate and onDataSetChanged both reload WidgetPrefs for widgetId and refill items through
 * loadData; getCount and getViewAt then read that list, so it must be filled before any row is
 * requested. Subclasses supply only the row layout, through getLayoutId. Each row's taps carry
 * fill-in intents holding the position and a SETTINGS flag that tells the text apart from the
 * delete button.
 */
package net.mivira.android.sticker.widget2;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Calendar;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.StickerActivity;
import net.mivira.android.sticker.util.DrawableUtils;
import net.mivira.android.sticker.util2.WidgetPrefs;

public abstract class BaseWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

  /**
   * Screen density, read once at construction; toBitmap uses it to turn dp sizes into pixels.
   */
  private final float density;
  Context context;
  /**
   * Created in onCreate, then cleared and refilled in onDataSetChanged, so it is null until
   * onCreate runs.
   */
  ArrayList<Sticker> items;
  /**
   * Taken from the launching intent, or AppWidgetManager.INVALID_APPWIDGET_ID when the extra is
   * absent; it selects both the saved prefs and the size options used by toBitmap.
   */
  int widgetId;

  public BaseWidgetFactory(Context context, Intent intent) {
    this.context = context;

    widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                             AppWidgetManager.INVALID_APPWIDGET_ID);

    WidgetPrefs prefLoader = new WidgetPrefs();
    prefLoader.loadWidget(this.context, widgetId);

    density = this.context.getResources().getDisplayMetrics().density;
  }

  /**
   * Appends the parsed stickers without clearing items first, so each caller clears or recreates
   * the list beforehand.
   */
  private void loadData(WidgetPrefs pref) {

    boolean showChecks = pref.asList;

    if (pref.size == 0) {
      StickerActivity.computeTextSize(pref.label.length());
    }

    // Sticker.fromJson replaces a null Gson result with one empty sticker, so in that case the
    // widget still gets one row.
    items.addAll(Sticker.fromJson(pref.label));
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @SuppressWarnings("deprecation")
  @SuppressLint ("NewApi")
  @Override
  public RemoteViews getViewAt(int position) {
    RemoteViews v = new RemoteViews(context.getPackageName(), getLayoutId());

    // A position past the end is clamped to the last sticker, so a request made after the list
    // shrank still returns a row.
    Sticker sticker = items.get(position < items.size() ? position : items.size() - 1);

    // The text size comes from each sticker, not from one size for the whole widget.
    v.setFloat(R.id.item_text, "setTextSize", sticker.textSize);

    v.setImageViewBitmap(R.id.widget_back, toBitmap(buildBackground(sticker)));
    v.setTextViewText(R.id.item_text, sticker.getText());
    // Page numbers start at one: position 0 shows "1".
    v.setTextViewText(R.id.page_number, (position + 1) + "");

    // perceived brightness of the sticker color
    double y = Color.red(sticker.getColor()) * 0.299 + Color.green(sticker.getColor()) * 0.587
               + Color.blue(sticker.getColor()) * 0.114;
    // A luma below 150 of 255 counts as a dark sticker and gets white text and icon. For example,
    // pure red gives 255*0.299 ≈ 76 and uses white, while pure yellow gives about 226 and uses
    // black.
    if (y < 150) {
      v.setInt(R.id.item_text, "setTextColor", 0xffffffff);
      v.setInt(R.id.timer_info, "setTextColor", 0xffffffff);
      v.setInt(R.id.item_delete_btn, "setColorFilter", 0xffffffff);
    } else {
      v.setInt(R.id.item_text, "setTextColor", 0xff000000);
      v.setInt(R.id.timer_info, "setTextColor", 0xff000000);
      v.setInt(R.id.item_delete_btn, "setColorFilter", 0x00ffffff);
    }

    // When a timestamp is set, the time goes on one line and the date with year on the next; a
    // zero timestamp means no reminder and leaves the field empty.
    String timeText = sticker.getTimestamp() != 0L ? DateUtils.formatDateTime(context, sticker.getTimestamp(),
                                                                        DateUtils.FORMAT_SHOW_TIME).trim() + "\n"
                                               + DateUtils.formatDateTime(context, sticker.getTimestamp(),
                                                                          DateUtils.FORMAT_SHOW_DATE
                                                                          | DateUtils.FORMAT_SHOW_YEAR).trim() : "";

    v.setTextViewText(R.id.timer_info, timeText);

    // The two fill-in intents share one action and differ only in SETTINGS: false for the delete
    // button, true for the text. The receiver tells them apart by that extra and by POSITION.
    Intent delete = new Intent();
    delete.setAction("net.mivira.android.sticker.widget.itemonclick");
    delete.putExtra("SETTINGS", false);
    delete.putExtra("POSITION", position);
    v.setOnClickFillInIntent(R.id.item_delete_btn, delete);

    Intent settings = new Intent();
    settings.setAction("net.mivira.android.sticker.widget.itemonclick");
    settings.putExtra("SETTINGS", true);
    settings.putExtra("POSITION", position);
    v.setOnClickFillInIntent(R.id.item_text, settings);

    return v;
  }

  protected abstract int getLayoutId();

  @Override
  public RemoteViews getLoadingView() {
    // Returning null lets the host show its default loading view.
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so an item's id shifts when an earlier item is removed: they are not
    // stable.
    return position;
  }

  @Override
  public void onCreate() {
    items = new ArrayList<>();

    WidgetPrefs prefs = new WidgetPrefs();
    prefs.loadWidget(context, widgetId);
    loadData(prefs);
  }

  @Override
  public void onDataSetChanged() {
    items.clear();

    WidgetPrefs prefs = new WidgetPrefs();
    prefs.loadWidget(context, widgetId);
    loadData(prefs);
  }

  @Override
  public void onDestroy() {

  }

  /**
   * Sizes come in dp from the widget's options bundle, then from the provider's declared minimum
   * size, then from fixed defaults, and are scaled by density. For example, in portrait with the
   * defaults and density 2.0, the bitmap is 111*2 = 222 by 62*2 = 124 pixels.
   */
  private Bitmap toBitmap(Drawable drawable) {
    // We scale the bitmap to match launcher's width and height
    boolean portrait =
        context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;

    AppWidgetManager man = AppWidgetManager.getInstance(context);
    AppWidgetProviderInfo info = man.getAppWidgetInfo(widgetId);
    int maxWidth = 210;
    int maxHeight = 62;
    int minWidth = 111;
    int minHeight = 21;

    Bundle bundle = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      bundle = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);
    }

    // A positive minimum width marks the options bundle as filled; otherwise the provider info
    // sets both the minimum and the maximum to its declared minimum size.
    if (bundle != null && bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
      minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
      maxWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
      minHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
      maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

    } else if (info != null) {
      maxWidth = info.minWidth;
      maxHeight = info.minHeight;
      minWidth = maxWidth;
      minHeight = maxHeight;
    }

    // portrait uses the minimum width and maximum height, landscape the reverse
    int width = portrait ? minWidth : maxWidth;
    int height = portrait ? maxHeight : minHeight;

    Bitmap bitmap = Bitmap.createBitmap((int) (width * density), (int) (height * density),
                                        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Bounds must be set before draw, or the drawable paints into empty bounds.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  /**
   * Builds the note background, layered over a smashed background when the reminder is overdue
   */
  @SuppressLint ("NewApi")
  Drawable buildBackground(Sticker sticker) {
    // A reminder counts as overdue only when a timestamp is set and is already earlier than now;
    // one due exactly now is not yet overdue.
    if (sticker.getTimestamp() == 0L || sticker.getTimestamp() >= Calendar.getInstance()
        .getTimeInMillis()) {
      // no overdue reminder
      return DrawableUtils.createBorderedDrawable(context, sticker.getColor());
    } else {
      // overdue reminder
      GradientDrawable backgroundDrawable =
          DrawableUtils.createBorderedDrawable(context, (sticker.getColor() & 0x00ffffff) | 0x3f00_0000);

      // LayerDrawable draws in array order, so the smashed image lies beneath the colour layer,
      // whose alpha was replaced with 0x3f just above so the image shows through.
      Drawable[] layers = {ResourcesCompat.getDrawable(context.getResources(), R.drawable.smashed_bg, null),
          backgroundDrawable};
      return new LayerDrawable(layers);

    }
  }
}
