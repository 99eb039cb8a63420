/*
 * Handles incoming Firebase Cloud Messaging messages. When a message carries a notification
 * payload, its body is first stored through NotificationDataManager for the in-app list and then
 * shown as a system notification. sendNotification builds that notification and points its tap
 * action at BookshelfActivity. On Android O and later it registers the channel before posting.
 * Messages without a notification payload are neither stored nor shown.
 */
package jp.zensatec.ebireader.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.zensatec.ebireader.R;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;

/**
 * Firebase Cloud Messagingを受け取ったときの処理を定義
 */
public class EbiFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // 通知一覧 (PrefsNotificationActivity) 用に保存する
            new NotificationDataManager(this).saveMessage(remoteMessage.getNotification().getBody(), null, null, null);
            // The stored copy does not depend on the posting below, so a null NotificationManager
            // still leaves the saved entry in place.
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM通知として受け取ったメッセージ
     */
    private void sendNotification(String messageBody) {
        // The same channel id goes to the builder and to the NotificationChannel below, which ties
        // the notification to that channel on Android O and later.
        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.icon_push);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setAutoCancel(true);
        Intent notificationIntent = new Intent(this, BookshelfActivity.class);
        // If BookshelfActivity is already in the task, the activities above it are cleared rather
        // than a second copy being stacked on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, the intent can be used for a single launch only,
        // and FLAG_IMMUTABLE keeps its contents from being altered by whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this
                , 0
                , notificationIntent
                , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Channels exist only from Android O, so older versions post without one. On newer
            // versions the channel is created before notify so that it exists when the
            // notification is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
            // The fixed id 0 means each new message replaces the previous notification instead of
            // adding another one.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
