/*
 * Posts printing progress notifications on the MYQ_PRINTING_CHANNEL_ID channel through a single
 * shared instance. Both show methods build a notification and notify it under the caller's id.
 * Reusing one id therefore replaces the earlier notification, for example an indeterminate
 * uploading notice with a final ongoing one.
 */
package cloud.obranix.roger.notification;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cloud.obranix.roger.R;

/**
 * This class is responsible for displaying notifications in notification bar.
 */
public final class Notifier {

    private Notifier() {
    }

    public static final Notifier INSTANCE = new Notifier();

    // Bit 0x10 of the mask means no pending intent was passed.
    public static void showIndeterminateNotificationDefaults(Notifier notifier, Context context, int ongoingNotificationId, String title, String content, PendingIntent pendingIntent, int mask, Object unused) {
        // When the bit is set, the caller's pendingIntent is discarded even if it is non-null.
        if ((mask & 16) != 0) {
            pendingIntent = null;
        }
        notifier.showIndeterminateNotification(context, ongoingNotificationId, title, content, pendingIntent);
    }

    public final void showOngoingNotification(Context context, int ongoingNotificationId, String title, String content, PendingIntent onClickIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MYQ_PRINTING_CHANNEL_ID");
        // Auto-cancel lets a tap dismiss this notification, unlike the indeterminate one.
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(content);
        // A zero maximum with indeterminate set to false removes any progress bar left by an
        // earlier indeterminate notification with the same id.
        builder.setProgress(0, 0, false);
        if (onClickIntent != null)
            builder.setContentIntent(onClickIntent);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        NotificationManagerCompat.from(context).notify(ongoingNotificationId, builder.build());
    }

    public final void showIndeterminateNotification(Context context, int ongoingNotificationId, String title, String content, PendingIntent onClickIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MYQ_PRINTING_CHANNEL_ID");
        builder.setAutoCancel(false);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(content);
        // The indeterminate bar shows work in progress without a percentage. Auto-cancel is off so
        // that a tap does not dismiss it mid-upload.
        builder.setProgress(0, 0, true);
        if (onClickIntent != null)
            builder.setContentIntent(onClickIntent);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat.from(context).notify(ongoingNotificationId, builder.build());
    }
}
