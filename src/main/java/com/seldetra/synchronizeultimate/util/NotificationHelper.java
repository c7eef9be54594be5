/*
 * Builds and posts notifications. The static showNotification posts a dismissible notification
 * from any Context, optionally opening a given activity when tapped. startForegroundNotification
 * turns the owning serviceAll into a foreground service with an ongoing notification. Both derive
 * the channel id from the package_name string resource plus the channel name lowercased with
 * spaces removed, and on Android 8.0 and later create that channel, silent and without a badge,
 * before posting. The foreground notification uses the instance's notificationId, which
 * newNotificationId replaces with a random value.
 */
package com.seldetra.synchronizeultimate.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.serviceAll;

import java.util.ArrayList;
import java.util.Random;

public class NotificationHelper {

    public serviceAll service=null;
    
    /**
     * Id passed to startForeground; only newNotificationId changes it.
     */
    private int notificationId = 0;
    
    public NotificationHelper(serviceAll parent) {
        new ArrayList<>();
        this.service=parent;
    }

    public static void showNotification(Context context, Class<?> cls, String notificationChannelName, String notificationText, int notificationId, int icon) {
        try {
            // For example, a channel name of "Sync Status" gives the package_name resource
            // followed by ".syncstatus".
            String notificationChannelId = context.getString(R.string.package_name)+"."+notificationChannelName.toLowerCase().replace(" ","");

            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
            builder.setContentTitle(notificationChannelName);
            if(!notificationChannelName.equals(""))
                builder.setContentText(notificationText);
            builder.setSmallIcon(AppFlavor.getLauncherIconWhite("current"));
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setChannelId(notificationChannelId);
            builder.setOnlyAlertOnce(true);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setWhen(System.currentTimeMillis()+500);
            builder.setOngoing(false);

            // A nonzero icon value is applied as the accent colour; 0 keeps the system default.
            if(icon!=0)
                builder.setColor(icon);

            if(cls!=null) {
                Intent resultIntent = new Intent(context, cls);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Adds the declared parent activities of cls, so Back from the opened screen goes
                // up through them.
                stackBuilder.addParentStack(cls);
                stackBuilder.addNextIntent(resultIntent);
                // Calls for the same activity share one PendingIntent, updated in place because of
                // FLAG_UPDATE_CURRENT.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
            }

            // Ids below 10 are replaced by a random one: nextInt gives 0 to 40753635, so the id
            // lands between 5753636 and 46507271.
            if(notificationId<10)
                notificationId  = new Random().nextInt(40753636) + 5753636;



            // Channels exist only from API 26; creating one whose id already exists does not add a
            // second channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, importance);
                notificationChannel.setShowBadge(false);
                // The channel has no sound, so posts on it are silent whatever the builder sets.
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());
        } catch(Exception e) {
            Log.e("notifico","setSimpleNotif err",e);
        }
    }

    public void newNotificationId() {
        try {
            // Same range as in showNotification, 5753636 to 46507271; the new id takes effect at
            // the next startForegroundNotification.
            notificationId = new Random().nextInt(40753636) + 5753636;
        } catch(Exception e) {
        }
    }
    
    public void startForegroundNotification(String notificationChannelName, String notificationText, boolean playSound) {
        try {
            String notificationChannelId = service.getString(R.string.package_name)+"."+notificationChannelName.toLowerCase().replace(" ","");


            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, notificationChannelId);
            builder.setContentTitle(notificationChannelName);
            if(!notificationText.equals(""))
                builder.setContentText(notificationText);
            builder.setSmallIcon(AppFlavor.getLauncherIconWhite("current"));
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setChannelId(notificationChannelId);
            builder.setOnlyAlertOnce(true);
            builder.setPriority(NotificationManager.IMPORTANCE_LOW);
            builder.setWhen(System.currentTimeMillis()+500);
            // Ongoing keeps the user from swiping the foreground notification away.
            builder.setOngoing(true);

            //add action
            Intent notificationIntent = new Intent();
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            Notification notification = builder.build();
            // playSound only adds vibration; the channel created below has no sound.
            if(playSound)
                notification.defaults |= Notification.DEFAULT_VIBRATE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, importance);
                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Posts the notification under notificationId and moves the service into the
            // foreground state.
            service.startForeground(notificationId, notification);
        } catch(Exception e) {
            Log.e("notifico","addNotification err",e);
        }
    }
}
