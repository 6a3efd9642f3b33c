/*
 * Receives Firebase Cloud Messaging messages and turns each one into a single local notification.
 * A message with a data payload becomes a freebie alert, and a message without data becomes a
 * general notification only if it has a notification block. Private helpers start a background
 * fetch for a freebie id, and check through Realm whether any listed channel id belongs to a
 * subscribed category.
 */
package co.uk.valbera.fcm

import android.os.AsyncTask

import androidx.core.app.NotificationManagerCompat

import co.uk.valbera.extension.createFreebieAlertNotification
import co.uk.valbera.extension.createGeneralNotification
import co.uk.valbera.extension.log
import co.uk.valbera.flow.freebie.GetFreebieAsyncTask
import co.uk.valbera.model.Category

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.realm.Realm

import org.json.JSONArray

class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        log("FCM", "Message received")
        // Any data payload selects the freebie alert, even when message.notification is null.
        val notification = if (message.data.isNotEmpty())
            createFreebieAlertNotification(this, message.notification, message.data)
        else
            message.notification?.let { createGeneralNotification(this, it) }

        // Every notification uses id 0, so a new one replaces the one shown before it.
        if (notification != null) NotificationManagerCompat.from(this).notify(0, notification)
    }

    private fun saveFreebie(id: String?) {
        if (id.isNullOrEmpty()) return
        // Runs on the shared thread pool rather than the default serial executor.
        GetFreebieAsyncTask(id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    // categories is a JSON array of notification channel ids
    private fun subscribedToCategory(categories: String?): Boolean {
        if (categories == null) return false
        val realm = Realm.getDefaultInstance()
        try {
            val array = JSONArray(categories)
            for (i in 0 until array.length()) {
                // Returns on the first subscribed match, e.g. for ["a","b"] with only "b"
                // subscribed the result is true at i = 1.
                if (realm.where(Category::class.java).equalTo("notificationSubscribed", true).equalTo("notificationChannelId", array.getString(i)).count() > 0L) return true
            }
        } catch (e: Exception) {
            // Malformed JSON is logged and the method falls through to false, after finally has
            // closed the Realm.
            log(e)
        } finally {
            realm.close()
        }
        return false
    }
}
