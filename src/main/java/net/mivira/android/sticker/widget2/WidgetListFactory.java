package net.mivira.android.sticker.widget2;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.StickerActivity;
import net.mivira.android.sticker.util2.WidgetPrefs;

/**
 * The factory that produces views and fills them with data
 * from saved preferences and (in case of list items) parses
 * them to display them in their separate views
 */

public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

  /**
   * Entries parsed from the saved label, one row per entry.
   */
  ArrayList<StickerText> items;

  // Widget-specific settings
  boolean showChecks = false;
  boolean italic = false;
  boolean bold = false;
  int textSize = 0;

  Context context;

  int appWidgetId;

  public WidgetListFactory(Context context, Intent intent) {

    this.context = context;
    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                AppWidgetManager.INVALID_APPWIDGET_ID);
    WidgetPrefs prefLoader = new WidgetPrefs();
    prefLoader.loadWidget(this.context, appWidgetId);
  }

  /*
   * Use previously saved pref data to
   * create items for display
   */
  private void loadData(WidgetPrefs pref) {

              /*
               * we'll be parsing stored data based on whether its
               * stored as an entry list with pre-prended checkmarks
               * (STICKERDONE) or simple text (the rest)
               */

    showChecks = pref.asList;

    if (pref.size == 0) {
      // saved size is 0Dp, we'll figure out the
      // default size based on the length of text
      textSize = StickerActivity.computeTextSize(pref.label.length());

    } else {
      textSize = pref.size;
    }

    // List mode splits the label into STICKERDONE-marked lines. Plain text stays one entry,
    // unparsed, so any marker in it is shown as is.
    if (showChecks) {
      items.addAll(StickerText.parse(pref.label, showChecks));

    } else {
      items.add(new StickerText(pref.label));
    }

    italic = pref.italic;
    bold = pref.bold;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @SuppressWarnings ("deprecation")
  @SuppressLint ("NewApi")
  @Override
  public RemoteViews getViewAt(int position) {
    RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.item_messages_list);

    // A position past the end maps to the last entry, so a stale position still gets a view.
    StickerText item = items.get(position < items.size() ? position : items.size() - 1);

    v.setFloat(R.id.item_text, "setTextSize", textSize);
    v.setTextColor(R.id.item_text, item.isDone() ? 0xff5f5f5f : 0xff000000);
    // Newlines become <br>, then bold, italic and strike wrap in that order. A done, bold "a\nb"
    // becomes "<strike><b>a<br>b</b></strike>".
    v.setTextViewText(R.id.item_text,
                      Html.fromHtml(StickerText.strike(item.isDone(),
                                                       StickerText.italic(italic,
                                                                          StickerText.bold(bold,
                                                                                           StickerText
                                                                                               .toHtml(item.getText()))))));

    // The check icon shows only in list mode.
    if (showChecks) {
      v.setInt(R.id.item_check, "setVisibility", View.VISIBLE);
      v.setInt(R.id.item_check, "setImageResource",
               item.isDone() ? R.drawable.bw_check_on : R.drawable.bw_check_off);
    } else {
      v.setInt(R.id.item_check, "setVisibility", View.GONE);
    }

    // The last row has no divider below it.
    if (items.size() == position + 1) {
      v.setInt(R.id.item_divider, "setVisibility", View.GONE);
    } else {
      v.setInt(R.id.item_divider, "setVisibility", View.VISIBLE);
    }

    // Both intents share one action. SETTINGS false toggles the entry, true opens settings.
    Intent toggleIntent = new Intent();

    toggleIntent.setAction("net.mivira.android.sticker.widget.itemonclick");
    toggleIntent.putExtra("SETTINGS", false);
    toggleIntent.putExtra("POSITION", position);
    v.setOnClickFillInIntent(R.id.item_check, toggleIntent);

    Intent openIntent = new Intent();
    openIntent.setAction("net.mivira.android.sticker.widget.itemonclick");
    openIntent.putExtra("SETTINGS", true);
    openIntent.putExtra("POSITION", position);
    v.setOnClickFillInIntent(R.id.item_text, openIntent);

    return v;
  }

  @Override
  public RemoteViews getLoadingView() {
    return null;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public boolean hasStableIds() {
    // Ids are positions, which shift when an earlier line is removed.
    return false;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public void onCreate() {
    // The list is created here, so onDataSetChanged depends on onCreate having run first.
    items = new ArrayList<>();

    WidgetPrefs prefs = new WidgetPrefs();
    prefs.loadWidget(context, appWidgetId);
    loadData(prefs);
  }

  @Override
  public void onDataSetChanged() {
    items.clear();

    WidgetPrefs prefs = new WidgetPrefs();
    prefs.loadWidget(context, appWidgetId);
    loadData(prefs);
  }

  @Override
  public void onDestroy() {

  }

}
