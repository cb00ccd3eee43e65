/*
 * Posts status-bar notifications from a service and loads the launcher icon as a bitmap. Each
 * notification opens an activity when tapped and can offer broadcast action buttons described by
 * intent extras. The shorter showNotification passes no actions to the full one, which builds a
 * PendingIntent keyed by the notification id, configures the builder, adds the actions and posts
 * the notification under that id.
 */
package com.seldalor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.seldalor.R;

import java.util.Date;

public class Utils {

    /**
     * Same as the full overload, but with no action buttons.
     */
    public static void showNotification(Service service, Intent resultIntent, int idNotification, String title, String text, String subText, String metadata, Bitmap largeIcon, int icon, int notificationDefault) {
        showNotification(service, resultIntent, null, idNotification, title, text, subText, metadata, largeIcon, icon, notificationDefault);
    }

    /**
     * Posting again with the same idNotification replaces the earlier notification.
     */
    public static void showNotification(Service service, Intent resultIntent, Intent[] resultActionIntents, int idNotification, String title, String text, String subText, String metadata, Bitmap largeIcon, int icon, int notificationDefault) {
        int PENDING_INTENT_FLAG = PendingIntent.FLAG_UPDATE_CURRENT;

        // idNotification doubles as the request code. With FLAG_UPDATE_CURRENT, an existing matching
        // PendingIntent is reused and its extras are replaced with the new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, idNotification, resultIntent, PENDING_INTENT_FLAG);

        // The collapsed text is rendered as HTML while the expanded text uses the raw string; an
        // empty subText is passed as null so no sub text shows.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(text))
                .setSubText(TextUtils.isEmpty(subText) ? null : subText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setTicker(metadata)
                .setWhen((new Date()).getTime())
                .setDefaults(notificationDefault)
                .setContentIntent(pendingIntent);

        // Each action intent must carry extras with an int "icon" and a String "label"; its action
        // is overwritten with its index, for example 0, 1 and 2 for three buttons.
        if (resultActionIntents != null) {
            for (int i = 0; i < resultActionIntents.length; i++) {
                // The action intents differ only in extras, so each gets its own action; otherwise
                // every button would reuse the first one's PendingIntent and extras.
                resultActionIntents[i].setAction(Integer.toString(i));
                PendingIntent pendingActionIntent = PendingIntent.getBroadcast(service, idNotification, resultActionIntents[i], PENDING_INTENT_FLAG);
                mBuilder.addAction(resultActionIntents[i].getExtras().getInt("icon"), resultActionIntents[i].getExtras().getString("label"), pendingActionIntent);
            }
        }

        if (notificationDefault != 0) {
            mBuilder.setDefaults(notificationDefault);
        }

        Notification notification = mBuilder.build();
        // Removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // notificationID allows you to update the notification later on.
        NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(idNotification, notification);
    }

    /**
     * Returns the launcher icon's bitmap, or null if the drawable is null; the drawable must be a
     * BitmapDrawable for the cast to succeed.
     */
    public static Bitmap getIconApp(Resources resources) {
        Bitmap b = null;
        BitmapDrawable icon = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_launcher));
        if (icon != null) {
            b = icon.getBitmap();
        }
        return b;
    }
}
