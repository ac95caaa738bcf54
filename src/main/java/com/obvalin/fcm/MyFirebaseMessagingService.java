/*
 * Turns each incoming data push into either an on-screen reaction or a system notification. Before
 * that choice, the payload becomes an AppNotification and the push flag in AppManager is set.
 * Every PendingIntent comes from receiverIntent with the job id as its request code, so a
 * notification and its buttons stay tied to one task. clearNotification removes all notifications
 * the app has posted.
 */
package com.obvalin.fcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.model.AppNotification;
import com.obvalin.receiver.NotificationReceiver;
import com.obvalin.structure.BaseApplication;

import java.util.Map;

/**
 * Receives pushes from the server: in the background each is shown as a notification (its id the
 * task's job_id) whose tap, and whose buttons for a task offered with accept_button (1 accept or
 * decline, 0 acknowledge, 2 ok), go to NotificationReceiver.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL = "tasks";

    /**
     * Cancels all of the app's notifications, not only task ones, and skips the call when no
     * notification service is returned.
     */
    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancelAll();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        AppManager.getInstance().setFirebasePush(true);
        // Gson writes the string map as a JSON object and reads it back as AppNotification, so
        // each key fills the field of the same name and keys with no matching field are ignored.
        AppNotification appNotification = new Gson().fromJson(new Gson().toJson(data), AppNotification.class);
        // While the app is in the foreground, the push goes to the open screen: a review of the
        // sign-up to an open verification screen, anything else as a dialog.
        Activity activity = AppManager.getInstance().getActivity();
        // When the foreground flag is set but no activity is registered, the push falls through to
        // a system notification.
        if (BaseApplication.isForeground && activity != null) {
            // Only a push that holds registration_status reaches the verification screen; any
            // other push there still shows as a dialog.
            if (activity instanceof VerificationActivity && data.containsKey("registration_status"))
                ((VerificationActivity) activity).updateRegistrationStatus(appNotification);
            else
                activity.runOnUiThread(() -> AppManager.getInstance().showNotificationDialog(activity, appNotification,
                        data.get("title"), data.get("message"), data.get("accept_button")));
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the same channel again with the same importance leaves it in place apart from
        // its name, so this can run for every message.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, Restring.getString(this, R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        // Tapping the body sends the receiver an intent with a null action, and auto-cancel
        // removes the notification on that tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_marker_task)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setContentIntent(receiverIntent(null, appNotification));
        // A missing or unrecognised accept_button value adds no button, leaving only the body tap.
        String acceptButton = data.get("accept_button");
        if ("1".equals(acceptButton)) {
            builder.addAction(0, Restring.getString(this, R.string.accept_text), receiverIntent("accept", appNotification));
            builder.addAction(0, Restring.getString(this, R.string.decline_text), receiverIntent("decline", appNotification));
        } else if ("0".equals(acceptButton)) {
            builder.addAction(0, Restring.getString(this, R.string.acknowledge_text), receiverIntent("acknowledge", appNotification));
        } else if ("2".equals(acceptButton)) {
            builder.addAction(0, Restring.getString(this, R.string.ok_text), receiverIntent("ok", appNotification));
        }
        // Because the job id is the notification id, a later push for the same job replaces the
        // notification already shown.
        manager.notify(appNotification.getJob_id(), builder.build());
    }

    /**
     * The AppNotification travels as an extra keyed by NotificationReceiver's class name.
     * FLAG_UPDATE_CURRENT puts this push's extra into a matching pending intent for the same job
     * and action, and FLAG_IMMUTABLE keeps the receiving side from changing it.
     */
    private PendingIntent receiverIntent(String action, AppNotification appNotification) {
        Intent intent = new Intent(this, NotificationReceiver.class).setAction(action)
                .putExtra(NotificationReceiver.class.getName(), appNotification);
        // Intents with different actions stay apart under the same request code.
        return PendingIntent.getBroadcast(this, appNotification.getJob_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
