/*
 * Runs after the app is updated. When the stored previous version is below the
 * version_to_show_notification resource, it posts a notification that opens TransparentActivity
 * when tapped. Whether or not it notified, it then stores 27 as the previous version.
 */
package net.mivira.android.sticker.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import net.mivira.android.sticker.R;
import net.mivira.android.sticker.activity.TransparentActivity;
import net.mivira.android.sticker.util2.WidgetPrefs;

public class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("PackageReplaced", "app was updated 27");

        WidgetPrefs prefs = new WidgetPrefs();
        prefs.loadFlags(context);
        // A fresh install reads the default 0, so with a threshold of 27 the notice is shown. Once
        // 27 is saved, the next run finds 27 < 27 false and skips it.
        if (prefs.previousVersion < context.getResources().getInteger(R.integer.version_to_show_notification)) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "sticker_channel")
                            .setSmallIcon(R.drawable.nail_b_26)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_ALARM)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                            .setContentTitle(context.getString(R.string.notification_title))
                            .setContentText(context.getResources().getString(R.string.app_was_updated));
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(context.getResources().getString(R.string.app_was_updated));
            mBuilder.setStyle(bigText);
            mBuilder.setAutoCancel(true);
            Intent widgetIntent = new Intent(context, TransparentActivity.class);
            // FLAG_ONE_SHOT lets this PendingIntent fire only once, and the auto-cancel set above
            // removes the notification on that same tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, widgetIntent, PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(pendingIntent);
            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(0, mBuilder.build());
        }

        // The version is saved after the comparison and on every run, so each comparison sees the
        // value written by the run before.
        prefs.previousVersion = 27;
        prefs.savePreviousVersion(context);
    }
}
