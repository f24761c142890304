/*
 * Drives a single-sticker widget with an optional deadline, backed by WidgetPrefs for color, alarm
 * time, list mode and a label of sticker lines. updateWidget colors the background, shows the
 * formatted deadline, and swaps in a smashed background once the deadline has passed. It also
 * keeps one AlarmReceiver alarm per widget keyed by the widget id, while the list rows come from
 * MyService. Clicks return as the itemonclick broadcast: SETTINGS absent or true opens
 * StickerActivity, and SETTINGS false toggles one line's done state and reloads every
 * StickerWidget list. onDeleted cancels the alarm with the same request code before dropping the
 * prefs.
 */
package net.mivira.android.sticker.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.StickerActivity;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.receiver.AlarmReceiver;
import net.mivira.android.sticker.service.MyService;
import net.mivira.android.sticker.widget2.StickerText;

public class StickerWidget extends AppWidgetProvider {

    /**
     * Reads the prefs afresh, so callers that change them must save first.
     */
    void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        Log.i("StickerWidget", "update widget " + appWidgetId);
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        Resources res =context.getResources();
        // colors_arr is indexed by the stored color, so that value must lie within the array's
        // range.
        int colors[] = res.getIntArray(R.array.colors_arr);

        WidgetPrefs widgetPrefs = new WidgetPrefs();
        widgetPrefs.loadWidget(context, appWidgetId);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("widget_id", appWidgetId);
        // Request code appWidgetId gives one alarm per widget. FLAG_UPDATE_CURRENT refreshes the
        // widget_id extra on an existing PendingIntent, and setting an alarm with it replaces the
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        rView.setInt(R.id.widget_back, "setBackgroundColor", colors[widgetPrefs.color]);

        // With no alarm time the widget shows a plain background and hides the timer, and any
        // earlier alarm is cancelled.
        if (widgetPrefs.alarmTime == null) {
            rView.setInt(R.id.widget_bg_image, "setBackgroundResource", R.drawable.white);
            rView.setViewVisibility(R.id.widget_timer_text, View.GONE);
            am.cancel(pendingIntent);
        }else{
            rView.setViewVisibility(R.id.widget_timer_text, View.VISIBLE);
            // Shows the date, year and time in abbreviated form in the device's locale.
            rView.setTextViewText(R.id.widget_timer_text, DateUtils.formatDateTime(context, widgetPrefs.alarmTime.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_ABBREV_ALL));
            // A deadline already passed shows smashed_bg and cancels the alarm; for example, a
            // 9:00 deadline viewed at 9:05 takes this branch.
            if (widgetPrefs.alarmTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                rView.setInt(R.id.widget_bg_image, "setBackgroundResource", R.drawable.smashed_bg);
                am.cancel(pendingIntent);
            }else{
                Log.e("StickerWidget", "alarm " + context.toString());
                rView.setInt(R.id.widget_bg_image, "setBackgroundResource", R.drawable.white);
                // From M on, setAndAllowWhileIdle lets the alarm fire during Doze; older versions
                // use set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    am.set(AlarmManager.RTC_WAKEUP, widgetPrefs.alarmTime.getTimeInMillis(), pendingIntent);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, widgetPrefs.alarmTime.getTimeInMillis(), pendingIntent);
                }
            }
        }

        Intent clickIntent = new Intent(context, StickerWidget.class);
        clickIntent.setAction("net.mivira.android.sticker.widget.itemonclick");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent clickPending = PendingIntent.getBroadcast(context,
                appWidgetId, clickIntent, 0);
        // The body, the timer text and the empty button share one PendingIntent. It carries no
        // SETTINGS extra, so a tap on any of them opens StickerActivity through onReceive.
        rView.setOnClickPendingIntent(R.id.l_widget, clickPending);
        rView.setOnClickPendingIntent(R.id.widget_timer_text, clickPending);
        rView.setOnClickPendingIntent(R.id.widget_empty_btn, clickPending);

        Intent adapterService = new Intent(context, MyService.class);
        adapterService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent is folded into its own data URI so each widget's adapter intent compares as
        // distinct despite identical extras keys.
        adapterService.setData(Uri.parse(adapterService.toUri(Intent.URI_INTENT_SCHEME)));

        rView.setRemoteAdapter(R.id.widget_list, adapterService);
        String stickerText = widgetPrefs.label;
        // A null or one-character label shows the empty button; two or more characters hide it.
        if (stickerText != null && stickerText.length() > 1){
            rView.setViewVisibility(R.id.widget_empty_btn, View.GONE);
        }else {
            rView.setViewVisibility(R.id.widget_empty_btn, View.VISIBLE);
        }

        // The views are pushed first, then the list's factory is told to reload.
        setItemClickTemplate(rView, context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, rView);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for(int wId:appWidgetIds){
            // The widget's alarm goes before its settings.
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context,
                    wId, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
            WidgetPrefs.removeWidget(context, wId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent.getAction()!=null && intent.getAction().equalsIgnoreCase("net.mivira.android.sticker.widget.itemonclick")){
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // A missing SETTINGS counts as true, so only an explicit false toggles a line.
                    boolean settings = extras.getBoolean("SETTINGS", true);
                    if (settings) {
                        int id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                        // POSITION defaults to -1 and is passed on unchanged to StickerActivity.
                        int pos = extras.getInt("POSITION", -1);
                        Intent intentSetPreference = new Intent(context, StickerActivity.class);
                        intentSetPreference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentSetPreference.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                        intentSetPreference.putExtra("POSITION", pos);
                        intentSetPreference.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(id)));
                        context.startActivity(intentSetPreference);
                    } else {
                        WidgetPrefs widgetPrefs = new WidgetPrefs();
                        widgetPrefs.loadWidget(context, appWidgetId);
                        List<StickerText> stickers = new ArrayList<StickerText>();
                        stickers.addAll(widgetPrefs.getStickers());

                        int lastPos = extras.getInt("POSITION", 0) < stickers.size() ? extras.getInt("POSITION", 0) : stickers.size() - 1;
                        stickers.get(lastPos).setDone(!stickers.get(lastPos).isDone());
                        // The lines are rejoined using the widget's asList setting and saved
                        // before the lists reload, so the factories read the new state.
                        widgetPrefs.label = StickerText.joinText(stickers, widgetPrefs.asList);
                        widgetPrefs.saveWidget(context, appWidgetId);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        ComponentName componentName = new ComponentName(context.getPackageName(), StickerWidget.class.getName());
                        // Only the list data is reloaded, for every StickerWidget. The background,
                        // timer and empty button keep their last pushed state until updateWidget
                        // runs again.
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                        Log.e("StickerWidget", "appWidgetIds: " + appWidgetIds);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
                    }
                }
            }

        }else {
            // Other broadcasts open StickerActivity only when EXTRA_STRING is "extra" (ignoring
            // case) and the id is valid.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                String what = extras.getString("EXTRA_STRING");
                if (what != null && "extra".equalsIgnoreCase(what)) {
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        Intent intentSetPreference = new Intent(context, StickerActivity.class);
                        intentSetPreference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentSetPreference.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        intentSetPreference.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(appWidgetId)));
                        context.startActivity(intentSetPreference);
                    }
                }
            }
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Each id is rebuilt independently from its own prefs and alarm.
        for(int appWidgetId:appWidgetIds){
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * List rows share this template. Request code 0 is common to all widgets, so the data URI with
     * the id is what separates them, and each row's fill-in extras merge into it.
     */
    void setItemClickTemplate(RemoteViews rView, Context context, int appWidgetId){
        Intent clickIntent = new Intent(context, StickerWidget.class);
        clickIntent.setAction("net.mivira.android.sticker.widget.itemonclick");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent clickTemplatePending = PendingIntent.getBroadcast(context,
                0, clickIntent, 0);
        rView.setPendingIntentTemplate(R.id.widget_list, clickTemplatePending);
    }

}
