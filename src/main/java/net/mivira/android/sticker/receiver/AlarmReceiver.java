/*
 * Turns an alarm broadcast for one widget into a notification, then asks that widget to redraw.
 * The widget id, widget type and page come from the intent extras. The id selects the stored
 * settings through WidgetPrefs, and the type picks the notification text, the activity the
 * notification opens and the widget provider that gets the update. A full wake lock from
 * WakeLockHelper is held around the redraw broadcast.
 */
package net.mivira.android.sticker.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.SVActivity;
import net.mivira.android.sticker.activity.StickerActivity;
import net.mivira.android.sticker.widget2.Sticker;
import net.mivira.android.sticker.util2.WakeLockHelper;
import net.mivira.android.sticker.util2.WidgetPrefs;
import net.mivira.android.sticker.widget.SVWidget;
import net.mivira.android.sticker.widget.StickerWidget;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AlarmReceiver", "onReceive " + context.toString());

        Bundle extras = intent.getExtras();
        // Missing extras fall back to 0, so an intent without a widget id reads the settings
        // stored under id 0.
        int mAppWidgetId = extras.getInt("widget_id", 0);
        int widgetType = extras.getInt("WidgetType", 0);
        int page = extras.getInt("WidgetPage", 0);

        WidgetPrefs prefs = new WidgetPrefs();
        prefs.loadWidget(context, mAppWidgetId);

        String label;
        // Type 0 shows the whole stored label with every done marker stripped, so
        // "STICKERDONEa\nb" becomes "a\nb". Type 2 stores a JSON list and shows the text of the
        // sticker at index page. Any other type shows empty text.
        if (widgetType == 0) {
            label = prefs.label.replace("STICKERDONE", "");
        } else if (widgetType == 2) {
            List<Sticker> stickers = Sticker.fromJson(prefs.label);
            Sticker sticker = stickers.get(page);
            label = sticker.getText();
        } else {
            label = "";
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "sticker_channel")
                        .setSmallIcon(R.drawable.nail_b_26)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setContentTitle(context.getString(R.string.notification_title))
                        .setContentText(label);

        // BigTextStyle lets a multi-line label show in full when the notification is expanded,
        // instead of only the single collapsed line.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(label);
        mBuilder.setStyle(bigText);

        mBuilder.setAutoCancel(true);

        Intent widgetIntent;
        if (widgetType == 2) {
            widgetIntent = new Intent(context, SVActivity.class);
        } else {
            widgetIntent = new Intent(context, StickerActivity.class);
        }
        widgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The data Uri carries the widget id, so intents for different widgets are not equal. With
        // the shared request code 0, each widget therefore gets its own PendingIntent instead of
        // reusing another widget's.
        widgetIntent.setData(Uri.withAppendedPath(Uri.parse("SomeText" + "://widget/id/"), String.valueOf(mAppWidgetId)));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, widgetIntent, PendingIntent.FLAG_ONE_SHOT);

        // The notification id below equals the widget id, so a later alarm for the same widget
        // replaces its earlier notification instead of adding a second one.
        mBuilder.setContentIntent(pendingIntent);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mAppWidgetId, mBuilder.build());

        // The wake lock is taken just before the update broadcast and released right after it is
        // sent.
        WakeLockHelper.acquireWakeLock(context);

        Intent updateIntent;
        if (widgetType == 2) {
            updateIntent = new Intent(context, SVWidget.class);
        } else {
            updateIntent = new Intent(context, StickerWidget.class);
        }
        // ACTION_APPWIDGET_UPDATE with only this id in the array makes the provider redraw just
        // the widget whose alarm fired.
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
        context.sendBroadcast(updateIntent);

        WakeLockHelper.releaseWakeLock();
    }
}
