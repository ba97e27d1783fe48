/*
 * Turns a broadcast into a status-bar notification. The notification_id and message extras give
 * its id and text, the title is the app name, and tapping the notification opens the mugenhr
 * activity.
 */
package jp.co.jalmelin.mugenhr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra gives 0, so all such notifications share one slot.
        int id = intent.getIntExtra("notification_id", 0);
        String message = intent.getStringExtra("message");
        Logger.d("LocalNotificationReceiver:" + message + " id:" + id);

        // Using the id as the request code gives each notification its own PendingIntent;
        // FLAG_UPDATE_CURRENT updates an existing one that has the same code.
        PendingIntent content = PendingIntent.getActivity(context, id,
                new Intent(context, mugenhr.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setContentIntent(content)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, notification);
    }
}
