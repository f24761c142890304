/*
 * Drives a home-screen widget whose stack view shows one page per sticker, stored as JSON in the
 * WidgetPrefs label. updateWidget loads a widget's prefs, schedules or cancels one AlarmReceiver
 * alarm per page, points the stack at MyService with IS_STACK_VIEW set, and pushes the
 * RemoteViews; onUpdate runs it for each id. Clicks come back here as the itemonclick broadcast.
 * When SETTINGS is absent or true they open SVActivity, and when SETTINGS is false they delete a
 * page, save, and rebuild. onDeleted and cancelAlarms use the same page*1000+id request codes as
 * updateWidget, so the alarms they cancel are the ones it set.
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
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.SVActivity;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.receiver.AlarmReceiver;
import net.mivira.android.sticker.service.MyService;
import net.mivira.android.sticker.widget2.Sticker;

public class SVWidget extends AppWidgetProvider {


    /**
     * Rebuilds one widget from its stored prefs. It reads them afresh, so a caller that changes
     * the prefs must save them before calling this.
     */
    void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        Log.i("SVWidget", "update widget "+ appWidgetId);

        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.widget_stack_view);


        Resources res =context.getResources();
        int colors[] = res.getIntArray(R.array.colors_arr);

        WidgetPrefs widgetPrefs = new WidgetPrefs();
        widgetPrefs.loadWidget(context, appWidgetId);

        Intent clickIntent = new Intent(context, SVWidget.class);
        clickIntent.setAction("net.mivira.android.sticker.widget.itemonclick");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id in the data URI keeps each widget's click PendingIntent distinct, because
        // PendingIntent matching ignores extras; the request code differs per widget as well.
        clickIntent.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent clickPending = PendingIntent.getBroadcast(context,
                appWidgetId, clickIntent, 0);
        rView.setOnClickPendingIntent(R.id.widget_main_layout, clickPending);

        // A sticker's index is its page number, so page i gets request code i*1000 + widget id;
        // for example, page 2 of widget 17 uses 2017.
        List<Sticker> stickerDatas = Sticker.fromJson(widgetPrefs.label);
        for (int i = 0; i < stickerDatas.size(); i++) {
            Sticker stickerData = stickerDatas.get(i);
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra("widget_id", appWidgetId);
            alarmIntent.putExtra("WidgetType", 2);
            alarmIntent.putExtra("WidgetPage", i);
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same code and
            // refreshes its extras, so scheduling a page again replaces its alarm instead of
            // adding a second one.
            PendingIntent alarmPending = PendingIntent.getBroadcast(context, i * 1000 + appWidgetId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A timestamp of 0 means the page has no alarm, and a past timestamp has nothing left
            // to fire, so both cancel. A future time is scheduled with setAndAllowWhileIdle from M
            // so it fires in Doze, setExact from KitKat where set became inexact, and plain set
            // before that.
            if (stickerData.getTimestamp() != 0) {
                if (stickerData.getTimestamp() < Calendar.getInstance().getTimeInMillis()) {
                    am.cancel(alarmPending);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, stickerData.getTimestamp(), alarmPending);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Log.e("SVWidget", "set AlarmManager " + context.toString());
                    am.setExact(AlarmManager.RTC_WAKEUP, stickerData.getTimestamp(), alarmPending);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, stickerData.getTimestamp(), alarmPending);
                }
            } else {
                am.cancel(alarmPending);
            }
        }

        Intent adapterService = new Intent(context, MyService.class);
        adapterService.putExtra("IS_STACK_VIEW", true);
        adapterService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so the intent is folded into its own data URI. This
        // keeps the adapter intents of different widgets apart while MyService still reads
        // IS_STACK_VIEW and the id.
        adapterService.setData(Uri.parse(adapterService.toUri(Intent.URI_INTENT_SCHEME)));

        rView.setRemoteAdapter(R.id.stackView, adapterService);

        String stickerText = widgetPrefs.label;
        // A null or one-character label counts as empty and shows widget_empty_btn; two or more
        // characters hide it.
        if (stickerText != null && stickerText.length() > 1) {
            rView.setViewVisibility(R.id.widget_empty_btn, View.GONE);
        } else {
            rView.setViewVisibility(R.id.widget_empty_btn, View.VISIBLE);
        }

        // The layout is pushed first. notifyAppWidgetViewDataChanged then makes the stack's
        // factory reload its items, so data saved before this call shows up.
        setItemClickTemplate(rView, context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, rView);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stackView);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for(int wId:appWidgetIds){
            // The alarms of the widget's pages go before its settings.
            WidgetPrefs widgetPrefs = new WidgetPrefs();
            widgetPrefs.loadWidget(context, wId);
            // The page count comes from the stored label, so it must be read before removeWidget
            // clears the prefs.
            cancelAlarms(context, wId, 0, Sticker.fromJson(widgetPrefs.label).size());
            WidgetPrefs.removeWidget(context, wId);
        }
    }

    /**
     * Cancels the alarms that updateWidget set for the pages from fromPage up to, not including,
     * toPage.
     */
    public static void cancelAlarms(Context context, int appWidgetId, int fromPage, int toPage) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int page = fromPage; page < toPage; page++) {
            // A bare Intent still matches the stored alarm because extras are not compared. The
            // request code must follow updateWidget's page*1000+appWidgetId rule.
            am.cancel(PendingIntent.getBroadcast(context, page * 1000 + appWidgetId, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate and onDeleted before the
        // custom action is checked.
        super.onReceive(context, intent);
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("net.mivira.android.sticker.widget.itemonclick")) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // A missing SETTINGS counts as true, so the whole-widget click, whose intent
                    // carries only the id, opens SVActivity; only an explicit false deletes a
                    // page.
                    boolean settings = extras.getBoolean("SETTINGS", true);
                    if (settings) {
                        int id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                        // POSITION defaults to -1 here and is passed on unchanged to SVActivity.
                        int pos = extras.getInt("POSITION", -1);
                        Intent intentSetPreference = new Intent(context, SVActivity.class);
                        intentSetPreference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentSetPreference.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                        intentSetPreference.putExtra("POSITION", pos);
                        intentSetPreference.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(id)));
                        context.startActivity(intentSetPreference);
                    } else {
                        WidgetPrefs widgetPrefs = new WidgetPrefs();
                        widgetPrefs.loadWidget(context, appWidgetId);
                        List<Sticker> stickers = new ArrayList<>();
                        stickers.addAll(Sticker.fromJson(widgetPrefs.label));
                        // A POSITION at or past the end falls back to the last page, and a missing
                        // POSITION means 0. With 3 stickers, POSITION 5 becomes 2 and POSITION 1
                        // stays 1.
                        int position = extras.getInt("POSITION", 0) < stickers.size() ? extras.getInt("POSITION", 0) : stickers.size() - 1;
                        // A lone sticker is blanked instead of removed, so the stack keeps one
                        // page.
                        if(stickers.size()>1){
                            stickers.remove(position);
                            // The pages after it move down one slot, so the last slot's alarm goes;
                            // updateWidget below sets the others again for their new pages.
                            cancelAlarms(context, appWidgetId, stickers.size(), stickers.size() + 1);
                        }else {
                            stickers.get(0).setText("");
                        }
                        // The list is saved before updateWidget, which reloads the prefs to reset
                        // the alarms and the adapter.
                        widgetPrefs.label = Sticker.toJson(stickers);
                        widgetPrefs.saveWidget(context, appWidgetId);
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        updateWidget(context, appWidgetManager, appWidgetId);
                        ComponentName componentName = new ComponentName(context.getPackageName(), SVWidget.class.getName());
                        // Every SVWidget instance is told to reload its stack, not only the one
                        // that was clicked.
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                        Log.e("SVWidget", "appWidgetIds: " + appWidgetIds);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stackView);
                    }
                }
            }

        } else {
            // Other broadcasts open SVActivity only when they carry EXTRA_STRING equal to "extra"
            // (ignoring case) and a valid widget id.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                String what = extras.getString("EXTRA_STRING");
                if (what != null && "extra".equalsIgnoreCase(what)) {
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        Intent intentSetPreference = new Intent(context, SVActivity.class);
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

        // Each id is rebuilt on its own from its own prefs.
        for(int appWidgetId:appWidgetIds){
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Stack items share this template. Request code 0 is the same for all widgets, but the
     * per-widget data URI keeps their templates apart. Each item's fill-in intent merges its
     * extras into it, which is how SETTINGS and POSITION can reach onReceive.
     */
    void setItemClickTemplate(RemoteViews rView, Context context, int appWidgetId){
        Intent clickIntent = new Intent(context, SVWidget.class);
        clickIntent.setAction("net.mivira.android.sticker.widget.itemonclick");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent clickTemplatePending = PendingIntent.getBroadcast(context,
                0, clickIntent, 0);
        rView.setPendingIntentTemplate(R.id.stackView, clickTemplatePending);
    }

}
