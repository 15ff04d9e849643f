/*
 * Builds and posts a system notification from string key/value data; tapping it opens
 * MainActivity. The Bundle overload converts extras with createMapFromBundle, which keeps only
 * String values. isEmpty applies the same String test, so a caller can check a Bundle first.
 * NOTIFICATION_ID is a shared counter that supplies both the PendingIntent request code and the
 * notification id, and it advances only at the notify call.
 */
package com.alsator.p865.globals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.alsator.p865.MainActivity;
import com.alsator.p865.R;

import java.util.HashMap;
import java.util.Map;

public class Notifications
{
    //
    // Constants
    //
    public static final String KeyText = "text";
    public static final String KeyTitle = "title";

    //
    // Variables
    //
    private static int NOTIFICATION_ID = 1;

    //
    // Methods
    //
    public static void createNotification(@NonNull Context context, @Nullable Map<String, String> notificationData)
    {
        // Only a null or empty map is skipped; a map with keys but neither title nor text still
        // posts.
        if (notificationData == null || notificationData.size() == 0)
        {
            // No data to send in notification
            return;
        }

        final String channelId = context.getResources().getString(R.string.default_notification_channel_id);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        String title = null;
        String text = null;
        // Each key is routed once: title and text become the visible content, and any other key
        // becomes a String extra on the intent MainActivity receives. Example: {title: A, text: B,
        // id: 7} gives title A, text B and extra id=7.
        for (String key : notificationData.keySet())
        {
            if (key.equals(Notifications.KeyTitle))
            {
                // We found the title
                title = notificationData.get(key);
            }
            else if (key.equals(Notifications.KeyText))
            {
                // We found the text
                text = notificationData.get(key);
            }
            else
            {
                // Stuff all other data in the intent
                notificationIntent.putExtra(key, notificationData.get(key));
            }
        }

        if (title == null && Build.VERSION.SDK_INT < 26)
        {
            // If there is no title specified and we are below Oreo, we use the title of the app itself
            title = context.getResources().getString(R.string.main_application_name);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

        // API 21 and up uses the dedicated notification icon; earlier versions fall back to the
        // launcher icon.
        notificationBuilder.setSmallIcon((Build.VERSION.SDK_INT >= 21) ? R.mipmap.ic_notification : R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        // The text also feeds the ticker and the expanded big-text style, so a long message shows
        // in full when expanded.
        notificationBuilder.setTicker(text);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        notificationBuilder.setAutoCancel(true);
        // Each notification has its own request code, so FLAG_UPDATE_CURRENT keeps its own extras.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, Notifications.NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26)
        {
            // Create a default notification channel if no one exists
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null)
            {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getResources().getString(R.string.main_application_name), NotificationManager.IMPORTANCE_DEFAULT));
            }

            if (notificationChannel != null)
            {
                // Set channel to send message
                notificationBuilder.setChannelId(channelId);
            }
        }

        // The post-increment uses the same id as the request code above, then advances it for the
        // next call.
        notificationManager.notify(Notifications.NOTIFICATION_ID++, notificationBuilder.build());
    }

    public static void createNotification(@NonNull Context context, @Nullable Bundle notificationExtras)
    {
        Notifications.createNotification(context, Notifications.createMapFromBundle(notificationExtras));
    }

    public static boolean isEmpty(@Nullable Bundle bundle)
    {
        if (bundle != null)
        {
            // Returns false at the first String value, so a Bundle holding only non-String values
            // counts as empty, matching what createMapFromBundle would keep.
            for (String key : bundle.keySet())
            {
                if (bundle.get(key) instanceof String)
                {
                    return false;
                }
            }
        }

        return true;
    }

    public static Map<String, String> createMapFromBundle(@Nullable Bundle bundle)
    {
        // null maps to null, which createNotification treats like an empty map; non-String values
        // such as numbers are dropped.
        if (bundle == null)
        {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        for (String key : bundle.keySet())
        {
            Object value = bundle.get(key);
            if (value instanceof String)
            {
                map.put(key, (String)value);
            }
        }

        return map;
    }
}
