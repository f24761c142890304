/*
 * Runs a list-style widget whose rows come from MyService's list factory, because its adapter
 * intent carries no IS_STACK_VIEW flag. updateWidget routes clicks back to this provider's
 * itemonclick broadcast, binds the list, shows widget_empty_btn when the stored label is empty,
 * and pushes the views; onUpdate calls it for each id. onReceive opens SimpleStickerActivity for
 * clicks whose SETTINGS is absent or true, and for broadcasts with EXTRA_STRING "extra". onDeleted
 * drops each widget's prefs.
 */
package net.mivira.android.sticker.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.SimpleStickerActivity;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.service.MyService;

public class SimpleWidget extends AppWidgetProvider {

    /**
     * Reads the prefs afresh, so they must be saved before this is called.
     */
    void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){

        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.simple_widget_layout);

        Intent clickIntent = new Intent(context, SimpleWidget.class);
        clickIntent.setAction("net.mivira.android.sticker.widget.itemonclick");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The id in the data URI, together with request code appWidgetId, keeps each widget's
        // PendingIntent separate. Only widget_empty_btn gets this click.
        clickIntent.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent clickPending = PendingIntent.getBroadcast(context,
                appWidgetId, clickIntent, 0);
        rView.setOnClickPendingIntent(R.id.widget_empty_btn, clickPending);

        Intent adapterService = new Intent(context, MyService.class);
        adapterService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent is encoded into its own data URI so intents for different widgets compare as
        // different; otherwise the system could treat all widgets' adapter intents as one.
        adapterService.setData(Uri.parse(adapterService.toUri(Intent.URI_INTENT_SCHEME)));

        rView.setRemoteAdapter(R.id.widget_list, adapterService);
        WidgetPrefs widgetPrefs = new WidgetPrefs();
        widgetPrefs.loadWidget(context, appWidgetId);
        String stickerText = widgetPrefs.label;
        // A null or one-character label shows the empty button; anything longer hides it.
        if (stickerText != null && stickerText.length() > 1){
            rView.setViewVisibility(R.id.widget_empty_btn, View.GONE);
        }else {
            rView.setViewVisibility(R.id.widget_empty_btn, View.VISIBLE);
        }

        setItemClickTemplate(rView, context, appWidgetId);
        // The views are pushed before the list is told to reload, so the adapter is bound when the
        // refresh arrives.
        appWidgetManager.updateAppWidget(appWidgetId, rView);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // This provider sets no alarms, so only the prefs are removed.
        for(int wId:appWidgetIds){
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
                    boolean settings = extras.getBoolean("SETTINGS", true);
                    // A click with SETTINGS false does nothing here, because this provider has no
                    // branch that edits items.
                    if (settings) {
                        int id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                        Intent intentSetPreference = new Intent(context, SimpleStickerActivity.class);
                        intentSetPreference.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentSetPreference.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                        intentSetPreference.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(id)));
                        context.startActivity(intentSetPreference);
                    }
                }
            }
        }else {
            // Other broadcasts open SimpleStickerActivity only when EXTRA_STRING is "extra"
            // (ignoring case) and the id is valid.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                String what = extras.getString("EXTRA_STRING");
                if (what != null && "extra".equalsIgnoreCase(what)) {
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        Intent intentSetPreference = new Intent(context, SimpleStickerActivity.class);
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

        for(int appWidgetId:appWidgetIds){
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * List rows share this template. The per-widget data URI separates widgets even though the
     * request code is always 0, and each row's fill-in extras merge into it.
     */
    void setItemClickTemplate(RemoteViews rView, Context context, int appWidgetId){
        Intent clickIntent = new Intent(context, SimpleWidget.class);
        clickIntent.setAction("net.mivira.android.sticker.widget.itemonclick");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setData(Uri.withAppendedPath(Uri.parse("SomeText://widget/id/"), String.valueOf(appWidgetId)));
        PendingIntent clickTemplatePending = PendingIntent.getBroadcast(context,
                0, clickIntent, 0);
        rView.setPendingIntentTemplate(R.id.widget_list, clickTemplatePending);
    }

}
