/*
 * Receives FCM data messages and shows each one as a notification that opens IssueListActivity.
 * The text comes from the "alert" key of the data payload, and the "ni" value is only logged. On
 * Android O and later, the notification channel is created the first time it is found missing and
 * reused after that. Each notification gets an id from the current second, and that id also serves
 * as the PendingIntent request code and as an intent extra.
 */
package pl.melterel.template;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class FCMListenerService extends FirebaseMessagingService
{
    private final String TAG = "FCMListenerService";

    private static final String CHANNEL_ID = "channel_id";

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.d(TAG, "onMessageReceived()");

        // Map.get returns null for a missing key, so a payload without "alert" gives a
        // notification with no text.
        String msg = message.getData().get("alert");
        String uuid = message.getData().get("ni");
        sendNotification(getApplicationContext(), msg, uuid);
    }

    private void sendNotification(Context context, String message, String uuid)
    {
        Log.d(TAG, String.format("sendNotification(%s, %s)", message, uuid));

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; older versions post without one and ignore the
        // channel id given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = mNotificationManager.getNotificationChannel(FCMListenerService.CHANNEL_ID);

            if (channel == null)
            {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(FCMListenerService.CHANNEL_ID, context.getString(R.string.channel_name), importance);
                channel.setDescription(context.getString(R.string.channel_desc));
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        String title = AppConfig.getAppName();

        // seconds since epoch, kept within int range, used as a unique notification id
        int notificationId = (int)((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        // The extras let IssueListActivity read which notification opened it and what it said.
        Intent intent = new Intent();
        intent.setClass(context, IssueListActivity.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("notification_text", message);

        // The parent stack declared for IssueListActivity goes under it, so Back from a tapped
        // notification leads to the parent instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(IssueListActivity.class);
        stackBuilder.addNextIntent(intent);
        // The request code is the notification id, so each notification keeps its own
        // PendingIntent; FLAG_CANCEL_CURRENT replaces only one of the same id, with this message's
        // extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                notificationId,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, FCMListenerService.CHANNEL_ID)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        // Two messages that arrive within the same second share an id, so the second replaces the
        // first notification and its PendingIntent.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
}
