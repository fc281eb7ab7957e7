/*
 * Builds a status-bar notification that opens MainActivity when tapped and can carry a navigation
 * target taken from a data map. The three-argument method does all the work, and the two-argument
 * overload passes a null map.
 */
package com.melvolor.autobud.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.MainActivity;

import java.util.Map;

public class NotificationsHelper {

    public static void sendDefaultNotification(Context context, String message, Map data ){

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_autobud_notification);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(message);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        Intent intent = new Intent(context, MainActivity.class);

        if(data!=null) {
            // GOTO_PRECEDENCE wins over GOTO. Either value is cast to String and stored under the
            // single extra GOTO. A null map, or a map with neither key, leaves the intent without
            // that extra.
            if (data.get("GOTO_PRECEDENCE") != null)
                intent.putExtra("GOTO", (String) data.get("GOTO_PRECEDENCE"));
            else if (data.get("GOTO") != null)
                intent.putExtra("GOTO", (String) data.get("GOTO"));
        }
        // With SINGLE_TOP and CLEAR_TOP, a running MainActivity has the activities above it
        // cleared and receives this intent, instead of a new instance being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.sentilant.autobud.NOTIFICATION");

        // Request code 0 and the fixed action make every call match the same PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras, so a tap delivers the latest GOTO value.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification noti = builder.build();
        noti.defaults |= Notification.DEFAULT_SOUND;

        noti.defaults |= Notification.DEFAULT_VIBRATE;
        // Auto-cancel dismisses the notification once it is tapped.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 makes each new notification replace the previous one instead of adding
        // another.
        mNotificationManager.notify(1, noti);

    }

    public static void sendDefaultNotification(Context context, String message){
        sendDefaultNotification(context, message, null);
    }
}
