/*
 * Creates the app's notification channels and builds notifications from Firebase messages. The
 * channel creators register a high-importance channel whose id and name come from string
 * resources. On Android O and later the builders post to those same channel ids, so the channels
 * must exist before a notification is shown. Both builders open MainActivity through a
 * TaskStackBuilder back stack and cancel on tap. Both load any image URL synchronously with Glide.
 * The freebie variant also passes the freebie id and today values from the message data as extras.
 */
package co.uk.valbera.extension

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import co.uk.valbera.R
import co.uk.valbera.flow.main.MainActivity

import com.bumptech.glide.Glide
import com.google.firebase.messaging.RemoteMessage

fun createGeneralChannel(context: Context) = createChannel(
    context = context,
    id = R.string.notif_channel_general_id,
    name = R.string.notif_channel_general_name
)

fun createFreebieAlertChannel(context: Context) = createChannel(
    context = context,
    id = R.string.notif_channel_freebie_id,
    name = R.string.notif_channel_freebie_name
)

private fun createChannel(context: Context, id: Int, name: Int, importance: Int = NotificationManager.IMPORTANCE_HIGH) {
    // A null NotificationManager means no channel is created; registering an id that already
    // exists does not throw.
    context.getSystemService(NotificationManager::class.java)?.apply {
        val channel = NotificationChannel(context.getString(id), context.getString(name), importance)
        createNotificationChannel(channel)
    }
}

/**
 * Evaluates to null and does nothing when the context is null or the service is not a
 * NotificationManager.
 */
fun cancelAllNotifications(context: Context?) = (context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()

fun createGeneralNotification(context: Context, notification: RemoteMessage.Notification): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationCompat.Builder(context, context.getString(R.string.notif_channel_general_id))
    } else {
        // Channels do not exist before O, so this builder takes no channel id.
        NotificationCompat.Builder(context)
    }

    val intent = Intent(context, MainActivity::class.java)
    val stackBuilder = TaskStackBuilder.create(context).apply {
        addNextIntentWithParentStack(intent)
    }
    // Every general notification shares request code 0; FLAG_UPDATE_CURRENT reuses the existing
    // PendingIntent, which is harmless because this intent carries no extras.
    val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

    builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
    builder.setShowWhen(true)
    builder.setContentTitle(notification.title ?: context.getString(R.string.app_name))
    builder.setContentText(notification.body ?: "")
    builder.setSmallIcon(R.drawable.ic_notification_24dp)
    builder.setAutoCancel(true)
    builder.color = ContextCompat.getColor(context, R.color.colorPrimary)
    builder.setContentIntent(resultPendingIntent)

    notification.imageUrl?.also { imageUrl ->
        val futureTarget = Glide.with(context).asBitmap().load(imageUrl).submit()
        // get() blocks until Glide has loaded the bitmap, so this must not run on the main thread.
        val bitmap = futureTarget.get()
        val style = NotificationCompat.BigPictureStyle()
            .bigPicture(bitmap)

        builder.setStyle(style)
    }

    return builder.build()
}

fun createFreebieAlertNotification(context: Context, notification: RemoteMessage.Notification?, data: Map<String, String>): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationCompat.Builder(context, context.getString(R.string.notif_channel_freebie_id))
    } else {
        NotificationCompat.Builder(context)
    }

    val intent = Intent(context, MainActivity::class.java).apply {
        // Missing keys become empty strings, so MainActivity receives both extras in every case.
        putExtra("freebie.id", data["freebie.id"] ?: "")
        putExtra("freebies.today", data["freebies.today"] ?: "")
    }
    val stackBuilder = TaskStackBuilder.create(context).apply {
        addNextIntentWithParentStack(intent)
    }
    // Each freebie has its own request code, so a newer alert can't overwrite an older alert's
    // freebie extras.
    val resultPendingIntent = stackBuilder.getPendingIntent(data["freebie.id"].hashCode(), PendingIntent.FLAG_UPDATE_CURRENT)

    builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
    builder.setShowWhen(true)
    // Unlike the general notification, a missing title stays empty instead of falling back to the
    // app name.
    builder.setContentTitle(notification?.title ?: "")
    builder.setContentText(notification?.body ?: "")
    builder.setSmallIcon(R.drawable.ic_notification_24dp)
    builder.setAutoCancel(true)
    builder.color = ContextCompat.getColor(context, R.color.colorPrimary)
    builder.setContentIntent(resultPendingIntent)

    notification?.imageUrl?.also { imageUrl ->
        val futureTarget = Glide.with(context).asBitmap().load(imageUrl).submit()
        val bitmap = futureTarget.get()

        // The bitmap is the large icon when collapsed; bigLargeIcon(null) hides it when expanded,
        // where the same image fills the big picture.
        builder.setLargeIcon(bitmap)
        val style = NotificationCompat.BigPictureStyle()
            .bigPicture(bitmap)
            .bigLargeIcon(null)
            .setSummaryText(notification.body ?: "")

        builder.setStyle(style)
    }

    return builder.build()
}
