/*
 * Helpers for sharing a link and for the one-time update prompt. checkUpdate reads two flags from
 * the "preference" file: help_is_shown, which AddPrinterActivity sets after the first help dialog,
 * and need_update_shown. When the prompt is due it either starts NeedUpdateActivity or posts a
 * notification whose tap opens it.
 */
package com.telsatix.printservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dalvevan.printservice.R;

public class AppUtils {
    public static void shareUrl(Context context, String url) {
        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_SEND);
        myIntent.putExtra(Intent.EXTRA_TEXT, url);
        myIntent.setType("text/plain");
        // A null chooser title leaves the system's default heading.
        context.startActivity(Intent.createChooser(myIntent, null));
    }

    public static void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later need a channel before posting; the "default" id here must
            // match the one given to the builder below.
            NotificationChannel channel = new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, NeedUpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(R.drawable.ic_direct_print_icon_silhouetter)
                .setContentTitle(context.getString(R.string.need_update))
                .setContentText(context.getString(R.string.please_update))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent).build();

        // A fixed id makes a later call replace this notification instead of adding a second one.
        notificationManager.notify(87, notification);
    }

    /**
     * Passing true for forceNotShowNotification always picks the direct activity start, whatever
     * the Android version.
     */
    public static void checkUpdate(Context context, boolean forceNotShowNotification) {
        SharedPreferences sharedPref = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        boolean isHelpShown = sharedPref.getBoolean("help_is_shown", false);
        boolean isNeedUpdateShown = sharedPref.getBoolean("need_update_shown", false);

        // On a fresh install the help dialog has not been shown yet, so the prompt is marked as
        // shown and skipped; the local copy is set too, because apply() writes asynchronously.
        if (!isHelpShown) {
            sharedPref.edit().putBoolean("need_update_shown", true).apply();
            isNeedUpdateShown = true;
        }

        if (isHelpShown && !isNeedUpdateShown) {
            // Android 10 and the higher version have restriction to start activity from background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !forceNotShowNotification) {
                // From Android 10 starting an activity from the background is restricted, so a
                // notification is used unless the caller forces the direct start.
                showNotification(context);
            } else {
                Intent intent = new Intent(context, NeedUpdateActivity.class);
                // The context may be the Application from App.onCreate, which can only start an
                // activity in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
