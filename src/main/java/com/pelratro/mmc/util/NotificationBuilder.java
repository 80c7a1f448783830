/*
 * Posts a simple status notification through the system NotificationManager. It uses the
 * application instance as the Context, so callers need no Context of their own. The class holds no
 * state and cannot be instantiated.
 */
package com.pelratro.mmc.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.pelratro.mmc.MyMusicCloud;
import com.pelratro.mmc.R;

/**
 * Posts the app's status notifications (downloads, import). The player notification is built by
 * SongPlayer.
 */
public final class NotificationBuilder {

    private NotificationBuilder() {
    }

    /**
     * A notification with the same title replaces the previous one, so repeated download
     * messages do not pile up. Tapping it opens contentIntent and removes it.
     */
    public static void sendNotification(String title, String text, PendingIntent contentIntent) {
        Context context = MyMusicCloud.getInstance();
        // Small icon, title, text and tap intent are all set on every call; the notification is
        // cancelled when the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from title.hashCode(), so title must not be null. Different titles normally
        // give different ids and therefore separate notifications.
        nm.notify(title.hashCode(), builder.build());
    }
}
